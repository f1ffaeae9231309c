package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLLevel;

import java.util.ArrayDeque;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The transaction log of one unit of work (a request, a database connection). Its messages go
 * to the log4j logger of the given name, prefixed with the part (class and method) the work is
 * in; startPart and stopActPart open and close such parts, which nest.
 */
public class STL
{
  private final Logger objLogger;
  private final ArrayDeque<String> objParts = new ArrayDeque<String>();
  private final ArrayDeque<Long> objPartStarts = new ArrayDeque<Long>();
  private final ShouldLog objShouldLog = new ShouldLog();

  public STL(String strName)
  {
    objLogger = LogManager.getLogger(strName);
  }

  /**
   * Answers whether a level is logged, so that costly messages are built only when needed.
   */
  public class ShouldLog
  {
    public boolean info()
    {
      return levelLogged(STLLevel.INFO);
    }

    public boolean debug()
    {
      return levelLogged(STLLevel.DEBUG);
    }

    public boolean trace()
    {
      return levelLogged(STLLevel.TRACE);
    }
  }

  public ShouldLog shouldLog()
  {
    return objShouldLog;
  }

  public boolean levelLogged(STLLevel objLevel)
  {
    return objLogger.isEnabled(toLog4j(objLevel));
  }

  public void error(String strMessage)
  {
    log(STLLevel.ERROR, strMessage);
  }

  public void info(String strMessage)
  {
    log(STLLevel.INFO, strMessage);
  }

  public void debug(String strMessage)
  {
    log(STLLevel.DEBUG, strMessage);
  }

  public void trace(String strMessage)
  {
    log(STLLevel.TRACE, strMessage);
  }

  public synchronized void startPart(Class<?> objClass, String strMethod)
  {
    objParts.push(objClass.getSimpleName() + "." + strMethod);
    objPartStarts.push(Long.valueOf(System.currentTimeMillis()));
    trace("start");
  }

  /**
   * Closes the part opened last; without an open part it does nothing.
   */
  public synchronized void stopActPart()
  {
    if (objParts.isEmpty())
    {
      return;
    }
    trace("stop after " + (System.currentTimeMillis() - objPartStarts.peek().longValue()) + " ms");
    objParts.pop();
    objPartStarts.pop();
  }

  private synchronized void log(STLLevel objLevel, String strMessage)
  {
    objLogger.log(toLog4j(objLevel), objParts.isEmpty() ? strMessage : "[" + objParts.peek() + "] " + strMessage);
  }

  private static Level toLog4j(STLLevel objLevel)
  {
    switch (objLevel)
    {
      case ERROR:
        return Level.ERROR;
      case INFO:
        return Level.INFO;
      case DEBUG:
        return Level.DEBUG;
      default:
        return Level.TRACE;
    }
  }
}
