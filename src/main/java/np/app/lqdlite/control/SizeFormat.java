package np.app.lqdlite.control;

import java.util.Locale;

/**
 * Formats byte counts for the expected-size labels.
 */
public class SizeFormat {

  /**
   * @return e.g. "850 B", "1.2 MB", "3.4 GB" (units of 1024)
   */
  public static String humanReadableByteCount(final long bytes) {
    if (bytes < 1024) {
      return bytes + " B";
    }
    // exp is the power of 1024. For example, 1,500,000 bytes gives exp 2, printed as "1.4 MB".
    // Anything below 1024, including negatives, is handled above.
    final int exp = (int) (Math.log(bytes) / Math.log(1024));
    // Locale.ROOT keeps the decimal point a dot, whatever the user's locale.
    return String.format(Locale.ROOT, "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
  }
}
