/*
 * Sends messages to a java.util.logging Logger that also writes to the file whose path is given to
 * the constructor; close releases that file.
 */
package util;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class MyLog {
  /**
   * Logger.getLogger returns the same logger for the same name, so every MyLog adds its handler to
   * one shared logger.
   */
  private Logger logger = Logger.getLogger("MyLog");
  private FileHandler mFileHandler;

  public MyLog(String path) {
    LogManager lm = LogManager.getLogManager();

    // If the file handler can't be made, the error is only logged and the object is still built.
    try {
      mFileHandler = new FileHandler(path);
      mFileHandler.setFormatter(new SimpleFormatter());
      logger.addHandler(mFileHandler);
    } catch (SecurityException e) {
      logger.info("SecurityException : " + e.getMessage());
    } catch (IOException e) {
      logger.info("IOException : " + e.getMessage());
    }

    lm.addLogger(logger);
  }

  /**
   * Setting the handler to null makes a second call do nothing.
   */
  public void close() {
    if (mFileHandler != null) {
      mFileHandler.close();
      mFileHandler = null;
    }
  }

  public void info(String msg) {
    logger.info(msg);
  }
}
