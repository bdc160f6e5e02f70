/*
 * Converts a video Job to XML text and applies such text back onto a Job. Writing goes through
 * getXml(Job), which emits the job's own parts via writeParts, then the output settings via
 * getXml(Job, OutputSettings), then each cut section with its own full set of parts; text overlays
 * go through getXml(TextOverlay). Reading runs the reverse path: parseXml(Job, String) builds a
 * DOM, and parseXml(Job, NodeList, boolean) hands each child of the root to parseJobPart,
 * parseOutputSettings or the section loop. Element names written here must match the names the
 * parse methods look for, or the reader gets the default for that value instead.
 */
package org.op.video.job.copypaste;

import java.awt.Color;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.op.opencv.palette.ColorMap;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.filter.FormattedText;
import org.op.video.filter.TextOverlay;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.jobparts.JobPartColorMap;
import org.op.video.job.jobparts.JobPartFlicker;
import org.op.video.job.jobparts.JobPartRoundedCorners;
import org.op.video.job.jobparts.JobPartText;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.job.jobparts.JobPartWatermark;
import org.op.video.job.jobparts.JobParts;
import org.opencv.core.Size;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML text is built with the inherited open, openClose and close helpers and read back with the
 * inherited getChildNodeValue helpers, several of which are given an explicit fallback here for
 * when a child element is absent.
 */
public class JobXml extends BaseXml {

	/**
	 * Name of the root element written by getXml(Job); the reader does not check it, since
	 * parseXml(Job, String) simply takes whatever the document element is.
	 */
	public static final String S_JOB = "job";
	/**
	 * The meta names are shared by getXml(Job, OutputSettings) and parseOutputSettings, so
	 * renaming one keeps writer and reader in step.
	 */
	public static final String S_META_ARTIST = "metaartist";
	public static final String S_META_ENABLED = "metaenable";
	public static final String S_META_TITLE = "metatitle";
	public static final String S_META_COPYRIGHT = "metacopyright";
	public static final String S_META_COMMENT = "metacomment";

	/**
	 * Appends one element per job part, with its on/off state as an "enabled" attribute and its
	 * settings as child elements. It is used for the job's top-level parts and again for every cut
	 * section, so each section element nests its own complete set of part elements. The parts are
	 * matched on load by element name, not by position.
	 */
	private void writeParts(JobParts pt, StringBuilder b) {
		// JobPartColor
		b.append(open("jpColor", "enabled", pt.getColor().isEnabled()));
		b.append(openClose("saturation", pt.getColor().getSaturation()));
		b.append(openClose("levelsLow", pt.getColor().getLevelsLow()));
		b.append(openClose("levelsMid", pt.getColor().getLevelsMid()));
		b.append(openClose("levelsHigh", pt.getColor().getLevelsHigh()));
		b.append(openClose("temp", pt.getColor().getTemp()));
		b.append(openClose("tint", pt.getColor().getTint()));
		b.append(openClose("exposure", pt.getColor().getExposure()));
		b.append(openClose("shadows", pt.getColor().getShadowRecovery()));
		b.append(openClose("highlights", pt.getColor().getHighlightRecovery()));
		b.append(openClose("shadowscolstr", pt.getColor().getShadowColorStrength()));
		b.append(openClose("shadowscol", pt.getColor().getShadowColor()));
		b.append(openClose("highlightscolstr", pt.getColor().getHighlightColorStrength()));
		b.append(openClose("highlightscol", pt.getColor().getHighlightColor()));
		b.append(openClose("blackpoint", pt.getColor().getBlackPoint()));
		b.append(openClose("whitepoint", pt.getColor().getWhitePoint()));
		b.append(openClose("vignette", pt.getColor().getVignette()));
		b.append(close("jpColor"));
		
		// JobPartColorMap
		JobPartColorMap cm = pt.getColorMap();
		b.append(open("colormap", "enabled", cm.isEnabled()));
		// The colour map is turned into a serializable form and then into text; the reader only
		// accepts HashMap, Map.Entry and String, so what ColorMap.toSerializable produces must
		// stay within those classes or the map cannot be loaded back.
		b.append(openClose("map", StringTools.serializeToString(ColorMap.toSerializable(cm.getColorMap()))));
		b.append(close("colormap"));
		
		// JobPartFisheye
		b.append(open("jpFisheye", "enabled", pt.getFisheye().isEnabled()));
		// The camera is stored by display name. With no camera the literal text "null" is written,
		// and on load that text is passed to CameraLibrary.getCameraByDisplayName like any other
		// name.
		if (pt.getFisheye().getCamera()!=null)
			b.append(openClose("camera", pt.getFisheye().getCamera().getDisplayName()));
		else
			b.append(openClose("camera", "null"));
		b.append(openClose("strength", pt.getFisheye().getStrength()));
		b.append(close("jpFisheye"));
		
		// JobPartNoiseReduction
		b.append(open("jpNoise", "enabled", pt.getNoise().isEnabled()));
		b.append(openClose("denoisedevice", pt.getNoise().getDenoiseDevice()));
		b.append(openClose("strength", pt.getNoise().getStrength()));
		b.append(openClose("multiframes", pt.getNoise().isMultiFrames()));
		b.append(close("jpNoise"));

		// JobPartRotate 
		b.append(open("jpRotate", "enabled", pt.getRotateCrop().isEnabled()));
		b.append(openClose("angle", pt.getRotateCrop().getAngle()));
		b.append(openClose("aspectlocked", pt.getRotateCrop().isAspectRatioLocked()));
		b.append(openClose("aspecth", pt.getRotateCrop().getAspectH()));
		b.append(openClose("aspectw", pt.getRotateCrop().getAspectW()));
		// The crop rectangle is split into four values; parseJobPart rebuilds a Rectangle4d from
		// them with defaults x=0, y=0, w=1, h=1.
		b.append(openClose("x", pt.getRotateCrop().getCropRect().x));
		b.append(openClose("y", pt.getRotateCrop().getCropRect().y));
		b.append(openClose("w", pt.getRotateCrop().getCropRect().w));
		b.append(openClose("h", pt.getRotateCrop().getCropRect().h));
		b.append(openClose("flipH", pt.getRotateCrop().isFlipH()));
		b.append(openClose("flipV", pt.getRotateCrop().isFlipV()));
		b.append(close("jpRotate"));
		
		// JobPartShake
		b.append(open("jpShake", "enabled", pt.getShake().isEnabled()));
		// Shake sensitivity is stored under the child name "strength", and parseJobPart reads it
		// back from that same name into setSensitivity.
		b.append(openClose("strength", pt.getShake().getSensitivity()));
		b.append(openClose("nrframes", pt.getShake().getSmoothNrFrames()));
		b.append(openClose("adaptive", pt.getShake().isAdaptiveCrop()));
		b.append(close("jpShake"));

		// JobPartSharpen
		b.append(open("jpSharpen", "enabled", pt.getSharpen().isEnabled()));
		b.append(openClose("strength", pt.getSharpen().getStrength()));
		b.append(close("jpSharpen"));

		// JobPartFlicker 
		b.append(open("jpFlicker", "enabled", pt.getFlicker().isEnabled()));
		b.append(openClose("thresh", pt.getFlicker().getThreshold()));
		b.append(openClose("window", pt.getFlicker().getWindow()));
		b.append(close("jpFlicker"));
		

		// JobPartWatermark
		JobPartWatermark wm = pt.getWatermark();
		b.append(open("watermark", "enabled", wm.isEnabled()));
		b.append(openClose("id",  wm.getWatermarkId()));
		b.append(openClose("alpha",  wm.getAlpha()));
		b.append(openClose("halign", wm.gethAlign()));
		b.append(openClose("valign", wm.getvAlign()));
		b.append(openClose("size", wm.getSize()));
		b.append(close("watermark"));

		// JobPartEffect 
		b.append(open("jpEffect", "enabled", pt.getEffect().isEnabled()));
		b.append(openClose("effect", pt.getEffect().getEffectName()));
		// Effect opacity is also stored as "strength" and read back with a default of 1.0 when
		// absent.
		b.append(openClose("strength", pt.getEffect().getOpacity()));
		b.append(openClose("blend", pt.getEffect().getBlendMode()));
		b.append(close("jpEffect"));
		
		// JobPartSpeed 
		b.append(open("jpSpeed", "enabled", pt.getSpeed().isEnabled()));
		b.append(openClose("speed", pt.getSpeed().getSpeed()));
		b.append(close("jpSpeed"));
		
		//JobPartText 
		b.append(open("jpText", "enabled", pt.getText().isEnabled()));
		// Each overlay is serialized on its own. Because getXml(TextOverlay) builds its whole
		// string before anything is appended, an overlay that throws leaves no partial element
		// behind and the remaining overlays are still written.
		for (int i = 0; i < pt.getText().getTextList().size(); i++) {
			try {
			b.append(getXml(pt.getText().getTextList().get(i)));
			} catch (Exception e) {
				// just skip
			}
		}
		b.append(close("jpText"));

		// JobPartMaskedOverlay 
		b.append(open("maskedoverlay", "enabled", pt.getMaskedOverlay().isEnabled()));
		b.append(openClose("filename", pt.getMaskedOverlay().getOverlayFromFile()));
		b.append(openClose("index", pt.getMaskedOverlay().getOverlayFromVideoFrameIndex()));
		b.append(close("maskedoverlay"));

		// JobpartRoundedCorners
		JobPartRoundedCorners jprc = pt.getRoundedCorners();
		b.append(open("jpRoundedCorners", "enabled", jprc.isEnabled()));
		b.append(openClose("radius", jprc.getRadius()));
		b.append(openClose("color", jprc.getColor()));
		b.append(close("jpRoundedCorners"));
		
		// JobpartTiltShift
		JobPartTiltShift jpts = pt.getTiltShift();
		b.append(open("jpTiltShift", "enabled", jpts.isEnabled()));
		b.append(openClose("x", jpts.getX()));
		b.append(openClose("y", jpts.getY()));
		b.append(openClose("strength", jpts.getStrength()));
		b.append(openClose("alpha", jpts.getAlpha()));
		b.append(openClose("hiqual", jpts.isHiQuality()));
		b.append(openClose("zoom", jpts.isZoom()));
		b.append(openClose("size", jpts.getSize()));
		b.append(close("jpTiltShift"));
	}

	/**
	 * Reads the "enabled" attribute of a node; false if it is missing or unreadable.
	 */
	private static boolean readEnabled(Node n) {
		try {
			// This is called for every child of the root, including whitespace text nodes between
			// elements. getAttributes() is null for non-element nodes, so those, like elements
			// without the attribute, end up in the catch and count as disabled.
			String s = n.getAttributes().getNamedItem("enabled").getNodeValue();
			return Boolean.parseBoolean(s);
		} catch (Exception e) {
		}
		return false;
	}

	public String getXml(Job job) {
		// A null job yields an empty string rather than an empty job element.
		if (job==null)
			return "";
		JobParts jp = job.getJobParts();
		OutputSettings os = job.getOutputSettings();
		
		StringBuilder b = new StringBuilder();
		b.append(open(S_JOB));
		writeParts(jp, b);
		// Output settings sit between the top-level parts and the sections. The reader dispatches
		// on element names, so this order is not required for loading.
		b.append(getXml(job, os));
		b.append(open("sections"));
		for (CutSection s : job.getCutSections().getList()) {
			b.append(open("section"));
			b.append(openClose("start", s.getStartFrame()));
			b.append(openClose("end", s.getEndFrame()));
			b.append(openClose("enabled", s.isEnabled()));
			// The merge flag is written as "overridefilters", and parseXml maps that name back to
			// setMergeOwnJobPartsWithJob.
			b.append(openClose("overridefilters", s.isMergeOwnJobPartsWithJob()));
			writeParts(s.getJobParts(), b);
			b.append(close("section"));
		}
		b.append(close("sections"));
		b.append(close(S_JOB));
		return b.toString();
	}
	
	/**
	 * Only the interlaced flag depends on the job, so job may be null here. os, its codec, its
	 * output size and its meta object are dereferenced directly and must be non-null.
	 */
	public String getXml(Job job, OutputSettings os) {
		StringBuilder b = new StringBuilder();

		b.append(open("output"));
		if (job != null)
			b.append(openClose("interlaced", job.isInterlaced()));
		b.append(openClose("format", os.getOutCodec().getDisplayName()));
		b.append(openClose("quality", os.getQuality()));
		org.opencv.core.Size size = os.getOutSize();
		// Width and height are truncated to int, so a width of 1279.9 is written as 1279.
		b.append(openClose("width", (int) size.width));
		b.append(openClose("height", (int) size.height));
		b.append(openClose("fps", os.getOutFps()));
		b.append(openClose("remaudio", os.isRemoveAudio()));
		b.append(openClose("sectionsindiv", os.isExportSectionsIndividually()));
		b.append(openClose("outimgasvideodur", os.getImageOutputAsVideoDurationS()));
		b.append(openClose("volume", os.getAudioVolume()));
		b.append(openClose("music", os.getMusicStream()));
		b.append(openClose(S_META_ENABLED, os.getMeta().isEnabled()));
		b.append(openClose(S_META_ARTIST, os.getMeta().getArtist()));
		b.append(openClose(S_META_TITLE, os.getMeta().getTitle()));
		b.append(openClose(S_META_COPYRIGHT, os.getMeta().getCopyright()));
		b.append(openClose(S_META_COMMENT,os.getMeta().getComment()));
		b.append(openClose("loop", os.getLoopCount()));
		b.append(openClose("finaldelay", os.getFinalDelayMs()));
		b.append(openClose("bounce", os.isBounce()));
		b.append(close("output"));
		return b.toString();
	}
	
	/**
	 * Writes one overlay's frame range plus its text formatting. The jpText branch of parseJobPart
	 * reads start and end itself and passes the same node to parseFormattedText for the rest.
	 */
	public String getXml(TextOverlay l) {
		StringBuilder b = new StringBuilder();
		b.append(open("textpiece"));
		b.append(openClose("start", l.getStartFrame()));
		b.append(openClose("end", l.getEndFrame()));
		b.append(openClose("color", l.getText().getColorText()));
		b.append(openClose("colorstroke", l.getText().getColorStroke()));
		b.append(openClose("font", l.getText().getFont()));
		b.append(openClose("halign", l.getText().gethAlign()));
		b.append(openClose("valign", l.getText().getvAlign()));
		b.append(openClose("text", l.getText().getText()));
		b.append(openClose("stroke", l.getText().isStroke()));
		b.append(close("textpiece"));
		return b.toString();
	}

	/**
	 * Fills an existing FormattedText in place. When an element is absent, the colours fall back
	 * to the FormattedText defaults, halign to 0 and valign to 3; font and text are read without a
	 * fallback.
	 */
	public void parseFormattedText(Node n, FormattedText f) {
		f.setColorText(getChildNodeValueColor(n, "color", FormattedText.DEFAULT_COLOR_TEXT));
		f.setColorStroke(getChildNodeValueColor(n, "colorstroke", FormattedText.DEFAULT_COLOR_STROKE));
		f.setFont(getChildNodeValueFont(n, "font"));
		f.sethAlign(getChildNodeValueInt(n, "halign", 0));
		f.setvAlign(getChildNodeValueInt(n, "valign", 3));
		f.setText(getChildNodeValueString(n, "text"));
		f.setStroke(getChildNodeValueBool(n, "stroke"));
	}

	/**
	 * Dispatches on the element name and returns after the matching branch. Any other name, such
	 * as output, sections, a section's start or end, or a whitespace text node, changes nothing,
	 * which is why callers can pass every child node without filtering. The enabled flag is read
	 * before dispatch, so it is false for non-part nodes.
	 */
	private void parseJobPart(Node n, JobParts jp) {
		boolean en = readEnabled(n);
		String nodeName = n.getNodeName();
		
		if (nodeName.equals("jpColor")) {
			jp.getColor().setEnabled(en);
			jp.getColor().setSaturation(getChildNodeValueDouble(n, "saturation", 1.0));
			jp.getColor().setExposure(getChildNodeValueDouble(n, "exposure", 0.0));			
			jp.getColor().setTemp(getChildNodeValueInt(n, "temp"));
			jp.getColor().setTint(getChildNodeValueInt(n, "tint"));
			jp.getColor().setShadowRecovery(getChildNodeValueInt(n, "shadows"));
			jp.getColor().setHighlightRecovery(getChildNodeValueInt(n, "highlights"));
			// Low, mid and high levels are applied together in a single setLevels call rather than
			// one at a time.
			jp.getColor().setLevels(getChildNodeValueDouble(n, "levelsLow"),
					getChildNodeValueDouble(n, "levelsMid"),
					getChildNodeValueDouble(n, "levelsHigh"));
			jp.getColor().setShadowColorStrength(getChildNodeValueInt(n, "shadowscolstr"));
			jp.getColor().setHighlightColorStrength(getChildNodeValueInt(n, "highlightscolstr"));
			// Tint colours default to black for shadows and white for highlights when absent.
			jp.getColor().setShadowColor(getChildNodeValueColor(n, "shadowscol", Color.black));
			jp.getColor().setHighlightColor(getChildNodeValueColor(n, "highlightscol", Color.white));
			jp.getColor().setBlackPoint(getChildNodeValueInt(n, "blackpoint", 0));
			jp.getColor().setWhitePoint(getChildNodeValueInt(n, "whitepoint", 255));
			jp.getColor().setVignette(getChildNodeValueInt(n, "vignette", 0));
			return;
		} else if (nodeName.equals("colormap")) {
			jp.getColorMap().setEnabled(en);
			String serializedMap = getChildNodeValueString(n, "map");
			// a colour map is stored as a HashMap of Strings; no other class is read from the text
			HashMap cm = (HashMap) StringTools.deserializeFromString(serializedMap, "java.util.HashMap;java.util.Map$Entry;java.lang.String");
			ColorMap map = ColorMap.fromSerializable(cm);
			jp.getColorMap().setColorMap(map);
			return;
		} else if (nodeName.equals("jpFisheye")) {
			jp.getFisheye().setEnabled(en);
			String s = getChildNodeValueString(n, "camera");
			// The camera is looked up by name in the shared CameraLibrary instance, so the result
			// depends on which cameras that library holds at load time.
			Camera camera = CameraLibrary.getInstance().getCameraByDisplayName(s);
			jp.getFisheye().setCamera(camera);
			double strength = getChildNodeValueDouble(n, "strength", 1.0);
			jp.getFisheye().setStrength(strength);
			return;
		} else if (nodeName.equals("jpNoise")) {
			jp.getNoise().setEnabled(en);
			jp.getNoise().setDenoiseDevice(getChildNodeValueString(n, "denoisedevice"));
			jp.getNoise().setStrength(getChildNodeValueDouble(n, "strength"));
			jp.getNoise().setMultiFrames(getChildNodeValueBool(n, "multiframes"));
			return;
		} else if (nodeName.equals("jpRotate")) {
			// This branch needs jp.getJob() to be set, and further down the job's input file as
			// well.
			org.opencv.core.Size s = jp.getJob().getOriginalSize();
			// With a known original size, missing aspect values default to the frame's own size: a
			// 1920x1080 source gives aspect 1920:1080. Without a size they fall back to 1:1.
			if (s!=null) {
				int h = getChildNodeValueInt(n, "aspecth", (int)s.height);
				int w = getChildNodeValueInt(n, "aspectw", (int)s.width);
				jp.getRotateCrop().setAspect(w, h);
			} else {
				int w = getChildNodeValueInt(n, "aspectw", 1);
				int h = getChildNodeValueInt(n, "aspecth", 1);
				jp.getRotateCrop().setAspect(w, h);
			}
			jp.getRotateCrop().setAngle(getChildNodeValueDouble(n, "angle"));
			// When the element is absent, the aspect ratio defaults to locked for video input and
			// unlocked for image input.
			jp.getRotateCrop().setAspectRatioLocked(getChildNodeValueBool(n, "aspectlocked", !jp.getJob().getInputFile().isImage()));
			jp.getRotateCrop().setFlipV(getChildNodeValueBool(n, "flipV"));
			jp.getRotateCrop().setFlipH(getChildNodeValueBool(n, "flipH"));
			double x = getChildNodeValueDouble(n, "x", 0);
			double y = getChildNodeValueDouble(n, "y", 0);
			double w = getChildNodeValueDouble(n, "w", 1);
			double h = getChildNodeValueDouble(n, "h", 1);
			Rectangle4d cropRect = new Rectangle4d(x, y, w, h);
			jp.getRotateCrop().setCropRect(cropRect);
			// Enabled is applied only after the aspect, angle, flips and crop rectangle have been
			// set.
			jp.getRotateCrop().setEnabled(en);
			return;
		} else if (nodeName.equals("jpShake")) {
			jp.getShake().setEnabled(en);
			jp.getShake().setSensitivity(getChildNodeValueDouble(n, "strength"));
			jp.getShake().setSmoothNrFrames(getChildNodeValueDouble(n, "nrframes"));
			jp.getShake().setAdaptiveCrop(getChildNodeValueBool(n, "adaptive"));
			return;
		} else if (nodeName.equals("jpSharpen")) {
			jp.getSharpen().setEnabled(en);
			jp.getSharpen().setStrength(getChildNodeValueDouble(n, "strength"));
			return;
		} else if (nodeName.equals("jpFlicker")) {
			jp.getFlicker().setEnabled(en);
			// Missing window and threshold values fall back to the JobPartFlicker defaults.
			jp.getFlicker().setWindow(getChildNodeValueInt(n, "window", JobPartFlicker.DEFAULT_WINDOW));
			jp.getFlicker().setThreshold(getChildNodeValueInt(n, "thresh", JobPartFlicker.DEFAULT_THRESHOLD));
			return;
		} else if (nodeName.equals("watermark")) {
			JobPartWatermark jpwm = jp.getWatermark();
			jpwm.setEnabled(en);
			// Defaults when elements are absent: alpha 1, size 0.1, valign 4, halign 2 and id -1.
			jpwm.setAlpha(getChildNodeValueDouble(n, "alpha", 1));
			jpwm.setSize(getChildNodeValueDouble(n, "size", 0.1));
			jpwm.setvAlign(getChildNodeValueInt(n, "valign", 4));
			jpwm.sethAlign(getChildNodeValueInt(n, "halign", 2));
			jpwm.setWatermarkId(getChildNodeValueInt(n, "id", -1));
			return;
		} else if (nodeName.equals("jpEffect")) {
			jp.getEffect().setEnabled(en);
			jp.getEffect().setEffectName(getChildNodeValueString(n, "effect"));
			jp.getEffect().setOpacity(getChildNodeValueDouble(n, "strength", 1.0));
			jp.getEffect().setBlendMode(getChildNodeValueInt(n, "blend", 0));
			return;
		} else if (nodeName.equals("jpSpeed")) {
			jp.getSpeed().setEnabled(en);
			jp.getSpeed().setSpeed(getChildNodeValueDouble(n, "speed", 1));
			return;
		} else if (nodeName.equals("jpText")) {
			jp.getText().setEnabled(en);
			JobPartText jpt = jp.getText();
			// The list is cleared first, so loading replaces the existing overlays instead of
			// appending to them.
			jpt.getTextList().clear();
			NodeList nodes = n.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node textpiece = nodes.item(i);
				// Only children named textpiece become overlays; whitespace and any other children
				// are skipped.
				if (textpiece.getNodeName().equals("textpiece")) {
					FormattedText ft = new FormattedText(jpt.getJob());
					parseFormattedText(textpiece, ft);
					int start = getChildNodeValueInt(textpiece, "start");
					int end = getChildNodeValueInt(textpiece, "end");
					// Each overlay and its FormattedText are bound to the text part's job, not to
					// a job passed in from outside.
					TextOverlay f = new TextOverlay(jpt.getJob(), ft, start, end);
					jpt.getTextList().add(f);
				}
			}
			return;
		} else if (nodeName.equals("maskedoverlay")) {
			jp.getMaskedOverlay().setEnabled(en);
			String s = getChildNodeValueString(n, "filename");
			jp.getMaskedOverlay().setOverlayFromFile(s);
			int frame = getChildNodeValueInt(n, "index");
			jp.getMaskedOverlay().setOverlayFromVideoFrameIndex(frame);
			return;
		} else if (nodeName.equals("jpRoundedCorners")) {
			JobPartRoundedCorners jp2 = jp.getRoundedCorners();
			jp2.setEnabled(en);
			jp2.setRadius(getChildNodeValueDouble(n, "radius", 0.0));
			jp2.setColor(getChildNodeValueColor(n, "color", JobPartRoundedCorners.DEFAULT_COLOR));
			return;
		} else if (nodeName.equals("jpTiltShift")) {
			JobPartTiltShift jp2 = jp.getTiltShift();
			jp2.setEnabled(en);
			// Defaults when absent: centre 0.5/0.5, strength 30, size 0.33, alpha 90, with high
			// quality and zoom off.
			jp2.setX(getChildNodeValueDouble(n, "x", 0.5));
			jp2.setY(getChildNodeValueDouble(n, "y", 0.5));
			jp2.setStrength(getChildNodeValueDouble(n, "strength", 30.0));
			jp2.setSize(getChildNodeValueDouble(n, "size", 0.33));
			jp2.setAlpha(getChildNodeValueDouble(n, "alpha", 90));
			jp2.setHiQuality(getChildNodeValueBool(n, "hiqual", false));
			jp2.setZoom(getChildNodeValueBool(n, "zoom", false));
			return;
		}
	

	}
	
	/**
	 * Applies every output field from the node. Interlacing lives on the Job, so the caller reads
	 * it separately. Missing values fall back to quality 85, the OutputSettings fps and
	 * image-duration defaults, volume 1.0, and loop and final delay 0.
	 */
	public void parseOutputSettings(Node n, OutputSettings os) {
		// The codec is resolved from the display name that getXml(Job, OutputSettings) writes.
		os.setOutCodec(OutputCodec.getCodec(getChildNodeValueString(n, "format")));
		os.setQuality(getChildNodeValueInt(n, "quality", 85));
		int w = getChildNodeValueInt(n, "width");
		int h = getChildNodeValueInt(n, "height");
		os.setOutSize(new org.opencv.core.Size(w, h));
		os.setOutFps(getChildNodeValueDouble(n, "fps", OutputSettings.DEFAULT_FPS));
		os.setRemoveAudio(getChildNodeValueBool(n, "remaudio"));
		os.setCutSectionsExportIndividually(getChildNodeValueBool(n, "sectionsindiv"));
		os.setImageOutputAsVideoDurationS(getChildNodeValueDouble(n, "outimgasvideodur", OutputSettings.DEFAULT_IMAGE_AS_VIDEO_DURATION_S));
		os.setAudioVolume(getChildNodeValueDouble(n, "volume", 1.0));
		os.setMusicStream(getChildNodeValueString(n, "music"));

		os.getMeta().setEnabled(getChildNodeValueBool(n, S_META_ENABLED));
		os.getMeta().setArtist(getChildNodeValueString(n, S_META_ARTIST));
		os.getMeta().setComment(getChildNodeValueString(n, S_META_COMMENT));
		os.getMeta().setCopyright(getChildNodeValueString(n, S_META_COPYRIGHT));
		os.getMeta().setTitle(getChildNodeValueString(n, S_META_TITLE));

		os.setBounce(getChildNodeValueBool(n, "bounce", false));
		os.setLoopCount(getChildNodeValueInt(n, "loop", 0));
		os.setFinalDelayMs(getChildNodeValueInt(n, "finaldelay", 0));
	}

	/**
	 * Each root child is first offered to parseJobPart for the top-level parts and then checked
	 * for output or sections. An exception on one child is printed and the loop moves on, so one
	 * broken element does not stop the others from being applied.
	 */
	public void parseXml(Job job, NodeList cn, boolean output) {
		for (int i = 0; i < cn.getLength(); i++) {
			Node n = cn.item(i);
			try {
				parseJobPart(n, job.getJobParts());
				String nodeName = n.getNodeName();
				if (nodeName.equals("output")) {
					job.setInterlaced(getChildNodeValueBool(n, "interlaced"));
					parseOutputSettings(n, job.getOutputSettings());
				} else if (nodeName.equals("sections")) {
					// Existing sections are dropped, so the loaded list replaces them.
					job.getCutSections().clear();
					NodeList cn2 = n.getChildNodes();
					for (int j = 0; j < cn2.getLength(); j++) {
						Node n2 = cn2.item(j);
						if (n2.getNodeName().equals("section")) {
							int start = getChildNodeValueInt(n2, "start");
							int end = getChildNodeValueInt(n2, "end");
							boolean en = getChildNodeValueBool(n2, "enabled");
							boolean overrideFilters = getChildNodeValueBool(n2, "overridefilters");
							
							CutSection s = new CutSection(job);
							s.setStartFrame(start);
							s.setEndFrame(end);
							s.setEnabled(en);
							s.setMergeOwnJobPartsWithJob(overrideFilters);
							
							NodeList cn3 = n2.getChildNodes();
							// Every child of the section is passed to parseJobPart. The start,
							// end, enabled and overridefilters children match no part name and are
							// ignored there.
							for (int k=0; k<cn3.getLength(); k++)
								parseJobPart(cn3.item(k), s.getJobParts());
							
							job.getCutSections().add(s);
						}
					}
					// This is called after the list is rebuilt, including when the sections
					// element held no section children.
					job.getCutSections().makeSureSectionsExist();
				}
			} catch (Exception e) {
				// Per-node failures go to standard error here, while failures in parseXml(Job,
				// String) go to JavaApplication.log.
				e.printStackTrace();
			}
		}
	}

	public void parseXml(Job job, String xml, boolean output) {
		try {
			// Persistence stays off while settings are applied and is turned back on in finally,
			// so it is restored even when parsing throws.
			job.setEnablePersistance(false);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no DTDs, so no external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Malformed XML fails at this step, before any setting is applied to the job; the
			// exception is then logged by the catch below.
			Document doc = factory.newDocumentBuilder().parse(StringTools.getInputStream(xml));
			// The root element's name is not checked; only its children are read.
			Node root = doc.getDocumentElement();
			NodeList cn = root.getChildNodes();
			parseXml(job, cn, output);
		} catch (Exception e) {
			JavaApplication.log(e);
		} finally {
			job.setEnablePersistance(true);
		}
	}

}
