/*
 * Reads one line from an input stream into a growable char buffer. Meanwhile a background thread
 * keeps printing a backspace followed by the echo character, so typed characters get overwritten
 * on the terminal. Reading stops at a line end or end of stream, the masking thread is told to
 * stop, and the work buffers are blanked once their contents are copied.
 */
package nl.weltelin.slcshttps.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

/**
 * Reads a password from an input stream while a background thread
 * overwrites the echoed input with a mask character.
 */
public class PasswordReader implements Runnable {

  /**
   * Volatile, because stopMasking is called from the reading thread while run polls it on the
   * masking thread.
   */
  private volatile boolean masking;
  private char echochar = '*';

  /** 
   * Prints the prompt and prepares masking
   * (i.e. overwriting the input that is displayed with a mask character)
   * @param prompt The prompt to display to the user
   */
  private PasswordReader(String prompt) {
    System.out.print(prompt);
    System.out.flush();
    masking = true;
  }
  
  /** 
   * Reads password from the given input stream until it finds newline or carriage return
   * @return The password, or null when it is empty
   * @throws IOException When the password could not be read from the given input stream
   */
  public static final char[] getPassword(InputStream in, String prompt) throws IOException {
    PasswordReader masker = new PasswordReader(prompt);
    // A space replaces the '*' default, so typed characters are blanked rather than shown as
    // stars.
    masker.setEchoChar(' ');
    // Masking starts before the first read, so it runs while in.read blocks waiting for input.
    new Thread(masker).start();

    char[] lineBuffer;
    char[] buf;

    // Both names point to one array until it has to grow.
    buf = lineBuffer = new char[128];

    int room = buf.length;
    int offset = 0;
    int ch;

    // A lone '\r' followed by another character pushes that character back and falls into default,
    // which stores the '\r' itself. Example: "ab\rc\n" yields a, b, \r, c.
    try {
    loop:   while (true) {
      switch (ch = in.read()) {
        case -1:
        case '\n':
          break loop;
        case '\r':
            int c2 = in.read();
            if ((c2 != '\n') && (c2 != -1)) {
                if (!(in instanceof PushbackInputStream)) {
                    in = new PushbackInputStream(in);
                }
	        ((PushbackInputStream)in).unread(c2);
	    } else {
                break loop;
            }
        default:
          // room counts free slots. Example: after 128 characters it drops to -1, the buffer grows
          // to 256, room becomes 256-128-1=127 because the current character takes one slot, and
          // the old array is blanked.
          if (--room < 0) {
            buf = new char[offset + 128];
            room = buf.length - offset - 1;
            System.arraycopy(lineBuffer, 0, buf, 0, offset);
            Arrays.fill(lineBuffer, ' ');
            lineBuffer = buf;
          }
          buf[offset++] = (char) ch;
      }
    }
    } finally {
      // Masking stops also when a read throws.
      masker.stopMasking();
    }
    // Empty input, or end of stream before any character, returns null rather than an empty array.
    if(offset == 0) {
      return null;
    }
    // The result is trimmed to exactly offset characters, and the larger work buffer is then
    // blanked.
    char[] ret = new char[offset];
    System.arraycopy(buf, 0 ,ret, 0, offset);
    Arrays.fill(buf, ' ');
    return ret;
  }

  /**
   * Runs at maximum priority so the overwriting keeps pace with typing, printing roughly every
   * millisecond until stopMasking. The finally block restores the priority even when an interrupt
   * ends the loop, and the interrupt flag is set again first.
   */
  public void run() {
    int priority = Thread.currentThread().getPriority();
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    try {
      while(masking) {
        System.out.print("\b" + echochar);
        try {
          Thread.sleep(1);
        }  catch (InterruptedException iex) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    } finally { // restore the original priority
      Thread.currentThread().setPriority(priority);
    }
  }

  /** 
   * Stops masking
   */
  private void stopMasking() {
    this.masking = false;
  }
  private void setEchoChar(char ch) {
      echochar = ch;
  }
}
