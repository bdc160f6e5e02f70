/*
 * Decides what licence status text a label shows and opens the licence-key dialog on request. The
 * checker class comes from the "lcc" app property. checkLicense consults that checker and the key
 * stored as option 0, then writes "activated", an empty string, "BETA" or "DEMO" to the label on
 * the UI thread.
 */
package np.app.fixflick.license;

import javafx.scene.control.Labeled;
import javafx.stage.StageStyle;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.LicenseKeyDialog;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.license2.ILicenseChecker;
import org.op.tools.app.license2.KeyChecker;
import org.op.tools.app.license3.LicenseCheckerActivation;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.IAboutLicenseCheck;
import org.op.tools.general.InstanceByName;

public class FxLicenseCheck implements IAboutLicenseCheck
{
  public FxLicenseCheck()
  {
  }

  public static ILicenseChecker getLicenseChecker()
  {
    // A new checker is obtained on each call; LicenseCheckerActivation is passed as the second
    // argument to the by-name lookup.
    return (ILicenseChecker) InstanceByName.getInstance(FxApp.getApp().getPropertyString("lcc"), new LicenseCheckerActivation());
  }

  @Override
  public boolean checkLicense(Labeled labeled, boolean activated)
  {
    // Checks run in a fixed order: no key needed, then a special or promo key, then a beta build,
    // then the key level; the first match decides the text. Every path returns true.
    if (!getLicenseChecker().needsLicenseKey())
    {
      showIsActivated(labeled, activated);
      return true;
    }

    String key = AppOptionsStore.getInstance().getOption(0);
    if (new KeyChecker().isSpecialOrPromoLicense(JavaApplication.getApp(), key))
    {
      showIsActivated(labeled, activated);
      return true;
    }
    ILicenseChecker lc = getLicenseChecker();

    if (JavaApplication.getApp().isBetaVersion())
    {
      showText(labeled, "BETA");
      return true;
    }

    // License levels 0 and 1 are shown as demo
    if (lc.getLicenseLevel(key) == 0 || lc.getLicenseLevel(key) == 1)
    {
      showText(labeled, "DEMO");
      return true;
    }
    showIsActivated(labeled, activated);

    return true;
  }

  protected void showIsActivated(final Labeled labeled, final boolean activated)
  {
    // The label is changed through runInUiThread, whatever thread calls checkLicense.
    FxTools.runInUiThread(new Runnable()
    {
      
      @Override
      public void run()
      {
    if (activated)
    {
      String txt = JavaApplication.getLabel("activated");
      labeled.setText(txt);
    }
    else
      labeled.setText("");

      }
    });
  }

  @Override
  public void showLicenseKeyInput()
  {
    // Nothing opens when the checker needs no key; otherwise the dialog is loaded from FXML and
    // shown modally over the main stage.
    if (getLicenseChecker().needsLicenseKey())
    {
      FxRootControl licKey = FxTools.load(AppFace.get().getFxml("LicenseKeyDialog"));
      LicenseKeyDialog ctrl = (LicenseKeyDialog) licKey.controller;
      ctrl.showModal(licKey, FxApp.getApp().getMainStage(), JavaApplication.getLabel("lickey"), StageStyle.UTILITY);
    }
  }

  protected void showText(final Labeled labeled, final String text)
  {
    FxTools.runInUiThread(new Runnable()
    {
      
      @Override
      public void run()
      {
    labeled.setText(text);
}
    });
    
  }
}
