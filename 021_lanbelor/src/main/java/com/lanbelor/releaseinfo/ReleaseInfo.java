/*
 * Abstract holder of release values that a subclass supplies through ten accessors. getEntries
 * turns them into label and value rows. The nested JReleaseInfoViewer creates a subclass by
 * reflection and shows those rows as text or in a Swing window.
 */
package com.lanbelor.releaseinfo;

import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/* *******************************************************************
 * ReleaseInfo is the base of every part's AppReleaseInfo: it names the
 * values a release carries, and JReleaseInfoViewer shows them.
 * *******************************************************************/

public abstract class ReleaseInfo
{

  public ReleaseInfo()
  {
  }

  public abstract Date getBuildDate();

  public abstract String getProject();

  public abstract String getBuildTimeStamp();

  public abstract String getCopyright();

  public abstract String getMail();

  public abstract String getVersion();

  public abstract String getCompany();

  public abstract String getBuildHost();

  public abstract String getBuildNumber();

  public abstract String getHome();

  /**
   * The release values as label and value pairs, in the order they are shown.
   */
  public String[][] getEntries()
  {
    // A null build date becomes an empty string; any other date is formatted with its time zone
    // offset, e.g. +0100.
    Date buildDate = getBuildDate();
    return new String[][] {
      { "Project", getProject() },
      { "Version", getVersion() },
      { "Build number", getBuildNumber() },
      { "Build date", buildDate == null ? "" : new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss Z" ).format( buildDate ) },
      { "Build time stamp", getBuildTimeStamp() },
      { "Build host", getBuildHost() },
      { "Company", getCompany() },
      { "Copyright", getCopyright() },
      { "Mail", getMail() },
      { "Home", getHome() } };
  }

  /**
   * Shows the release info of one ReleaseInfo class, as text or in a window. Being a member of
   * ReleaseInfo, every AppReleaseInfo names it without an import.
   */
  public static class JReleaseInfoViewer
  {
    private final ReleaseInfo info;

    public JReleaseInfoViewer( Class<? extends ReleaseInfo> infoClass ) throws Exception
    {
      // Class.newInstance needs an accessible no-argument constructor; any exception it throws
      // reaches the caller.
      info = infoClass.newInstance();
    }

    public String getText()
    {
      StringBuilder text = new StringBuilder();
      for ( String[] entry : info.getEntries() )
      {
        // Each entry becomes one line of the form "Label: value"; a null value is written as the
        // text null.
        text.append( entry[0] ).append( ": " ).append( entry[1] ).append( System.lineSeparator() );
      }
      return text.toString();
    }

    public void showText()
    {
      System.out.print( getText() );
      System.out.flush();
    }

    public void showInfo() throws Exception
    {
      // invokeAndWait builds the window on the event dispatch thread and blocks the caller until
      // that is done; if it is called from that thread itself, it throws an Error.
      SwingUtilities.invokeAndWait( new Runnable()
      {
        @Override
        public void run()
        {
          JFrame frame = new JFrame( info.getProject() + " " + info.getVersion() );
          // Zero rows with two columns lets the grid grow by one row per entry, with labels on the
          // left and values on the right.
          JPanel panel = new JPanel( new GridLayout( 0, 2, 12, 4 ) );
          panel.setBorder( new EmptyBorder( 12, 12, 12, 12 ) );
          for ( String[] entry : info.getEntries() )
          {
            panel.add( new JLabel( entry[0] + ":" ) );
            panel.add( new JLabel( entry[1] ) );
          }
          frame.setContentPane( panel );
          // Closing the window frees it without ending the JVM.
          frame.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
          frame.pack();
          // A null reference centers the frame on the screen.
          frame.setLocationRelativeTo( null );
          frame.setVisible( true );
        }
      } );
    }
  }
}
