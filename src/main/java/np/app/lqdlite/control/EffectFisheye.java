package np.app.lqdlite.control;

/**
 * Fisheye mode: one file out; lens correction works on photos too.
 */
public abstract class EffectFisheye extends EffectBase {

  @Override
  public boolean beforeExport() {
    return true;
  }

  @Override
  public boolean isHandleImage() {
    // Lens correction accepts photos as well as videos here.
    return true;
  }

  @Override
  public boolean isSaveSingleFile() {
    return true;
  }
}
