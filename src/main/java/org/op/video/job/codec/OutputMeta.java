/*
 * Holds the four metadata texts and the enabled flag as plain mutable fields. The texts start
 * empty and the flag starts false. hasData reports whether any text is worth writing,
 * independently of the flag.
 */
package org.op.video.job.codec;

/**
 * The user's output metadata (title, artist, copyright, comment) and whether it is written.
 */
public class OutputMeta
{
  private boolean enabled = false;

  private String title = "";

  private String artist = "";

  private String copyright = "";

  private String comment = "";

  public String getArtist()
  {
    return artist;
  }

  public String getComment()
  {
    return comment;
  }

  public String getCopyright()
  {
    return copyright;
  }

  public String getTitle()
  {
    return title;
  }

  /**
   * @return true if any of the fields holds a text
   */
  public boolean hasData()
  {
    // A field counts only if it is not empty after trimming and is not the literal text null in
    // any case. So fields holding only "  " or "NULL" give false.
    return isSet(title) || isSet(artist) || isSet(copyright) || isSet(comment);
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  private static boolean isSet(final String s)
  {
    // Null must be handled here because the setters store any value, null included.
    return s != null && s.trim().length() > 0 && !s.equalsIgnoreCase("null");
  }

  public void setArtist(final String artist)
  {
    this.artist = artist;
  }

  public void setComment(final String comment)
  {
    this.comment = comment;
  }

  public void setCopyright(final String copyright)
  {
    this.copyright = copyright;
  }

  public void setEnabled(final boolean enabled)
  {
    this.enabled = enabled;
  }

  public void setTitle(final String title)
  {
    this.title = title;
  }
}
