package np.app.lqdlite.control;

/**
 * Deflicker mode: one video file out.
 */
public abstract class EffectDeflicker extends EffectBase {

  @Override
  public boolean beforeExport() {
    // There are no mode options to check, so export always proceeds.
    return true;
  }

  @Override
  public boolean isSaveSingleFile() {
    return true;
  }
}
