package np.app.lqdlite.control;

/**
 * Effects mode: one file out; the effects work on photos too.
 */
public abstract class EffectEffects extends EffectBase {

  @Override
  public boolean beforeExport() {
    return true;
  }

  @Override
  public boolean isHandleImage() {
    // Photos can be opened in this mode, not only videos.
    return true;
  }

  @Override
  public boolean isSaveSingleFile() {
    return true;
  }
}
