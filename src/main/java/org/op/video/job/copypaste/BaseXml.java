/*
 * Builds XML markup by string concatenation and reads typed values back from DOM child elements.
 * The writers escape the five XML special characters and write a null value as a self-closing
 * element marked null. The readers take the first direct child element with the given name. The
 * typed readers fall back to a default when the text is missing, marked null or unparsable. Colors
 * are written as comma-separated r,g,b,a and fonts as name;style;size, and the matching readers
 * split them apart again.
 */
package org.op.video.job.copypaste;

import java.awt.Color;
import java.awt.Font;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers to write XML as text and to read the values of child elements. A null text is written as
 * an empty element marked null="true" and read back as null.
 */
public class BaseXml {

	/**
	 * Replaces each of &, <, >, " and ' with its entity, so the text fits both element content and
	 * a quoted attribute. For example, a<b&c becomes a&lt;b&amp;c. A null argument throws, so
	 * callers check for null first.
	 */
	protected static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&':
				b.append("&amp;");
				break;
			case '<':
				b.append("&lt;");
				break;
			case '>':
				b.append("&gt;");
				break;
			case '"':
				b.append("&quot;");
				break;
			case '\'':
				b.append("&apos;");
				break;
			default:
				b.append(c);
			}
		}
		return b.toString();
	}

	public String open(String tag) {
		return "<" + tag + ">";
	}

	public String open(String tag, String attrName, boolean attrValue) {
		// Neither the tag nor the attribute name is escaped, and the boolean is written as true or
		// false.
		return "<" + tag + " " + attrName + "=\"" + attrValue + "\">";
	}

	public String close(String tag) {
		return "</" + tag + ">";
	}

	public String openClose(String tag, String value) {
		if (value == null) {
			// Self-closing, so a reader can tell null apart from an empty string, which is written
			// as an open and close tag with nothing between.
			return "<" + tag + " null=\"true\"/>";
		}
		return open(tag) + escape(value) + close(tag);
	}

	public String openClose(String tag, int value) {
		return openClose(tag, String.valueOf(value));
	}

	public String openClose(String tag, double value) {
		return openClose(tag, String.valueOf(value));
	}

	public String openClose(String tag, boolean value) {
		return openClose(tag, String.valueOf(value));
	}

	/**
	 * written as r,g,b,a
	 */
	public String openClose(String tag, Color value) {
		if (value == null) {
			return openClose(tag, (String) null);
		}
		return openClose(tag, value.getRed() + "," + value.getGreen() + "," + value.getBlue() + "," + value.getAlpha());
	}

	/**
	 * written as name;style;size
	 */
	public String openClose(String tag, Font value) {
		if (value == null) {
			return openClose(tag, (String) null);
		}
		// getSize2D keeps fractional sizes such as 10.5. The style is the Font bit mask, where
		// plain is 0, bold 1 and italic 2.
		return openClose(tag, value.getName() + ";" + value.getStyle() + ";" + value.getSize2D());
	}

	/**
	 * the first direct child element of that name, null if none
	 */
	protected Element getChild(Node n, String child) {
		if (n == null) {
			return null;
		}
		NodeList nodes = n.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node c = nodes.item(i);
			// Only direct children are checked, so a same-named element deeper in the tree or a
			// text node is ignored.
			if (c instanceof Element && c.getNodeName().equals(child)) {
				return (Element) c;
			}
		}
		return null;
	}

	/**
	 * the text of the child, null when it is missing or marked null
	 */
	public String getChildNodeValueString(Node n, String child) {
		Element e = getChild(n, child);
		// DOM getAttribute returns an empty string when the attribute is absent, so only an
		// explicit null="true" yields null.
		if (e == null || "true".equals(e.getAttribute("null"))) {
			return null;
		}
		return e.getTextContent();
	}

	public int getChildNodeValueInt(Node n, String child) {
		return getChildNodeValueInt(n, child, 0);
	}

	public int getChildNodeValueInt(Node n, String child, int def) {
		try {
			// A missing child makes trim throw on null. That falls through to the second parse,
			// which throws as well, and the default is returned.
			return Integer.parseInt(getChildNodeValueString(n, child).trim());
		} catch (Exception e) {
			try {
				// A value written as a double, such as 3.7, fails parseInt and is cut down to 3
				// here.
				return (int) Double.parseDouble(getChildNodeValueString(n, child).trim());
			} catch (Exception e2) {
				return def;
			}
		}
	}

	public double getChildNodeValueDouble(Node n, String child) {
		return getChildNodeValueDouble(n, child, 0.0);
	}

	public double getChildNodeValueDouble(Node n, String child, double def) {
		try {
			return Double.parseDouble(getChildNodeValueString(n, child).trim());
		} catch (Exception e) {
			return def;
		}
	}

	public boolean getChildNodeValueBool(Node n, String child) {
		return getChildNodeValueBool(n, child, false);
	}

	public boolean getChildNodeValueBool(Node n, String child, boolean def) {
		String s = getChildNodeValueString(n, child);
		if (s == null) {
			return def;
		}
		s = s.trim();
		if (s.equalsIgnoreCase("true")) {
			return true;
		}
		if (s.equalsIgnoreCase("false")) {
			return false;
		}
		return def;
	}

	public Color getChildNodeValueColor(Node n, String child, Color def) {
		try {
			String[] p = getChildNodeValueString(n, child).trim().split(",");
			// Alpha is optional, so "10,20,30" gives an opaque color. Too few parts, non-numbers
			// or components outside 0..255 throw and return the default.
			int a = p.length > 3 ? Integer.parseInt(p[3].trim()) : 255;
			return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()), a);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * null when missing or unreadable
	 */
	public Font getChildNodeValueFont(Node n, String child) {
		try {
			String[] p = getChildNodeValueString(n, child).split(";");
			// The font is built at size 12 only so that deriveFont can apply the stored float
			// size. A text with fewer than three parts throws and gives null.
			return new Font(p[0], Integer.parseInt(p[1].trim()), 12).deriveFont(Float.parseFloat(p[2].trim()));
		} catch (Exception e) {
			return null;
		}
	}
}
