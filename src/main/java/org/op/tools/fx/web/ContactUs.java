/*
 * Collects a user message through an input dialog and posts it, with the current application log
 * attached, to a contact URL from the application configuration. contact prefills name and email
 * from two stored options. showContactDialog builds five fields and checks the reply in its OK
 * handler. contactSend posts the capped fields as POST parameters. A rejected reply reopens the
 * dialog with what was typed; an accepted one is sent, the name and address are saved to the same
 * options, and a confirmation is shown.
 */
package org.op.tools.fx.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.stage.Stage;

import org.apache.http.client.methods.HttpPost;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.dialogs.InputDescriptor;
import org.op.tools.fx.dialogs.InputDialogOkHandler;
import org.op.tools.logging.Logger;
import org.op.tools.misc.StringTools;
import org.op.tools.web.HttpRequestHelper;
import org.op.tools.web.WebTools;

/**
 * Shows a dialog that makes it possible to send a user message to
 * the application.
 */
public class ContactUs 
{

	/**
	 * Fires the dialog
	 */
	public void contact(final Stage stage)
	{
		String lastcmsgname = "";
		String cmsgnameDB = AppOptionsStore.getInstance().getOption(69);
		// String.valueOf turns a null option into the text null, so a missing option and one
		// stored as the word null both leave the field empty.
		if (!String.valueOf(cmsgnameDB).equalsIgnoreCase("null"))
		{
			lastcmsgname = cmsgnameDB;
		}
		
		String lastcmsgmail = "";
		String cmsgmailDB = AppOptionsStore.getInstance().getOption(70);
		if (!String.valueOf(cmsgmailDB).equalsIgnoreCase("null"))
		{
			lastcmsgmail = cmsgmailDB;
		}
		
		// Subject and message always start empty; only name and email carry over between uses.
		showContactDialog(stage, lastcmsgname, lastcmsgmail, "", "");
	}
	
	/**
	 * Shows the dialog with the contents
	 * @param stage
	 * @param cmsgname
	 * @param cmsgmail
	 * @param cmsgsubj
	 * @param cmsg
	 */
	private void showContactDialog(final Stage stage, String cmsgname, String cmsgmail, String cmsgsubj, String cmsg)
	{
		// The localized labels also serve as keys for reading values back from the result map, so
		// two labels with the same text would make their fields collide.
		final String cmsgnamelbl = JavaApplication.getLabel("cmsgname");
		final String cmsgmaillbl = JavaApplication.getLabel("cmsgmail");
		final String cmsgsubjlbl = JavaApplication.getLabel("cmsgsubj");
		final String cmsgmsglbl = JavaApplication.getLabel("cmsgmsg");
		final String cmsglogAppLog = "AppLog";
		
		List<InputDescriptor> inputTypes = new ArrayList<>();
		inputTypes.add(new InputDescriptor(0, cmsgnamelbl,false,cmsgname,true));
		inputTypes.add(new InputDescriptor(1, cmsgmaillbl,false,cmsgmail,true));
		inputTypes.add(new InputDescriptor(2, cmsgsubjlbl,false,cmsgsubj,true));
		inputTypes.add(new InputDescriptor(3, cmsgmsglbl,true,cmsg,true));
		// Prefilled with everything logged so far in this run, so the user sees the log text
		// before it is sent.
		inputTypes.add(new InputDescriptor(4, cmsglogAppLog,true,Logger.getLogger().getFullMessage(),true));
		
		FxDialogs.input(stage, JavaApplication.getLabel("cmsg"), inputTypes, new InputDialogOkHandler() 
		{
			@Override
			public final void handleOkResponse(HashMap<String, String> data) 
			{
				if (data!=null)
				{
					String message = data.get(cmsgmsglbl);
					String name = data.get(cmsgnamelbl);
					// The address is converted to ASCII before validation, and this converted form
					// is what gets re-shown, sent and stored.
					String from = StringTools.toAsciiString(data.get(cmsgmaillbl));
					String subj = data.get(cmsgsubjlbl);
					// A failed check shows an error, then reopens the dialog with the entered
					// values so nothing typed is lost; this repeats until the input passes.
					if (message.length()==0 || name.length()==0 || !WebTools.isValidEmailAddress(from))
					{
						FxDialogs.error(null, JavaApplication.getLabel("cmsgerrt"), JavaApplication.getLabel("cmsgerrm"));
						showContactDialog(stage, name, from, subj, message);
					}
					else
					{
						String applog = data.get(cmsglogAppLog);
						message = message + "\n\nAPPLOG:\n" + applog;
						// Every occurrence of Data: in the combined text, in the user's message as
						// well as in the log, is rewritten.
						message = message.replace("Data:","D_TA:");
						contactSend(name,from,subj,message);
						// These are the option numbers contact reads, so the next dialog opens
						// with this name and address.
						AppOptionsStore.getInstance().setOption(69, name);
						AppOptionsStore.getInstance().setOption(70, from);
						FxDialogs.info(stage, JavaApplication.getLabel("cmsgsentt"), JavaApplication.getLabel("cmsgsentm1")+StringTools.BR+JavaApplication.getLabel("cmsgsentm2"));
					}
				}
			}
			
    	});
	}
	
	/**
	 * Sends the user message
	 * @param name
	 * @param from
	 * @param subject
	 * @param message
	 */
	private void contactSend(String name, String from, String subject,
			String message) {
		
		String url = JavaApplication.getApp().getString("urlcontactus");
		HttpRequestHelper httphelper = new HttpRequestHelper();
		HttpPost postRequest = (HttpPost) httphelper.GetRequest(url,true);

	    HashMap<String, String> pstvals = new HashMap<String, String>();

	    // Name, email and subject are capped at 255 characters, and the message with its log at
	    // 900000.
	    pstvals.put("name", StringTools.truncate(name, 255));
	    pstvals.put("email", StringTools.truncate(from, 255));
	    pstvals.put("subject", StringTools.truncate(subject, 255));
	    pstvals.put("msg",  StringTools.truncate(message, 900000));
	    pstvals.put("check",  "CHECK_TOKEN_PLACEHOLDER");
	    
	    httphelper.setPostParams(postRequest, pstvals);

	    String resp = httphelper.executeRequest(httphelper.getClient(),postRequest);
	    resp += "";
	    

	}

	
}
