package com.garrarix.b3impl.boi1.metadata;

/**
 * Writes descriptions into the one-line string forms of the metadata.
 */
final class StringUtil
{
	private StringUtil()
	{
	}

	/**
	 * Appends the lines of a description as one line; the line breaks between them are written
	 * as "\n".
	 */
	static void
	appendDescription(StringBuffer io_buffer, String[] p_lines)
	{
		for (int i=0;i<p_lines.length;i++)
			appendEscapedString(io_buffer, p_lines[i], i==0 ? "" : "\\n");
	}

	/**
	 * Appends the prefix and then the text, with backslash, line feed, carriage return and tab
	 * written as Java escapes, so the text stays on one line.
	 */
	static void
	appendEscapedString(StringBuffer io_buffer, String p_text, String p_prefix)
	{
		io_buffer.append(p_prefix);
		for (int i=0;i<p_text.length();i++)
		{
			char c=p_text.charAt(i);
			switch (c)
			{
				case '\\': io_buffer.append("\\\\"); break;
				case '\n': io_buffer.append("\\n"); break;
				case '\r': io_buffer.append("\\r"); break;
				case '\t': io_buffer.append("\\t"); break;
				default:   io_buffer.append(c);
			}
		}
	}
}
