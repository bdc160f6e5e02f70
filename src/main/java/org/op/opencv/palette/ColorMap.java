/*
 * Maps source colors to replacement colors, with a separate mapping for the background, and
 * converts to and from string maps for serialization. get splits a pixel through ColorComposite
 * into a palette color and alpha, replaces that palette color through the map, and recomposes it
 * over the mapped background. A MatPalette must be set before get is called.
 */
package org.op.opencv.palette;

import java.io.Serializable;
import java.util.HashMap;

import javafx.scene.paint.Color;

public class ColorMap implements Serializable {

	private static final long serialVersionUID = -8989631433427099758L;

	/**
	 * The empty-string key holds the background mapping. Every other key is a Color.web string of
	 * a source color, and its value is the target color.
	 */
	public static ColorMap fromSerializable(final HashMap<String, String> map) {

		if (map == null)
			return null;

		final ColorMap colorMap = new ColorMap();
		if (map.get("") != null)
			colorMap.mapBackground(Color.web(map.get("")));

		// Skips the empty key so the background entry is not parsed as an ordinary mapping.
		for (final String s : map.keySet())
			if (s != null && s.length() > 0)
				colorMap.put(Color.web(s), Color.web(map.get(s)));

		return colorMap;
	}

	/**
	 * Inverse of fromSerializable: colors are written with Color.toString, which Color.web reads
	 * back.
	 */
	public static HashMap<String, String> toSerializable(final ColorMap colorMap) {

		if (colorMap == null)
			return null;

		final HashMap<String, String> map = new HashMap<>();
		if (colorMap.getBgMap() != null)
			map.put("", colorMap.getBgMap().toString());

		for (final Color c : colorMap.paletteMap.keySet())
			if (c != null && colorMap.mapColor(c) != null)
				map.put(c.toString(), colorMap.mapColor(c).toString());

		return map;
	}

	/**
	 * Keys are palette colors, and lookups go through mapColor, which compares RGB only.
	 */
	private final HashMap<Color, Color> paletteMap  = new HashMap<Color, Color>();
	private MatPalette                  matPalette  = null;
	private Color                       bgMapped    = null;

	public ColorMap() {
		matPalette = null;
	}

	public ColorMap(final MatPalette palette) {
		setMatPalette(palette);
	}

	public Color get(final Color source) {

		final ColorComposite comp = ColorComposite.calc(source, matPalette, this);
		final Color mapped = mapColor(comp.result);

		Color bg = Color.TRANSPARENT;
		// The mapped background applies only if the palette itself has a background.
		if (matPalette.getBackGround() != null && getBgMap() != null)
			bg = getBgMap();

		// The mapped color is drawn over the background with the solved alpha, and any
		// non-transparent background counts as fully opaque. For example, red at alpha 0.5 over
		// opaque white gives pink with alpha 1.
		return ColorComposite.compose(bg, bg.getOpacity() == 0 ? 0 : 1, mapped, comp.result.getOpacity());
	}

	/**
	 * values holds one pixel in OpenCV channel order. Four channels yield BGRA bytes; otherwise
	 * the result is BGR.
	 */
	public byte[] getArr(final double[] values) {
		final Color c = ColorTools.getColor(values);
		final Color map = get(c);
		if (values.length == 4)
			return ColorTools.getBgraArr(map);
		else
			return ColorTools.getBgrArr(map);
	}

	public Color getBgMap() {
		return bgMapped;
	}

	/**
	 * Linear scan comparing RGB only, ignoring opacity; a color with no mapping is returned
	 * unchanged.
	 */
	private Color mapColor(final Color color) {
		for (final Color c : paletteMap.keySet())
			if (ColorTools.equalsRgb(c, color))
				return paletteMap.get(c);
		return color;
	}

	public void mapBackground(final Color mapped) {
		bgMapped = mapped;
	}

	public void put(final Color source, final Color mapped) {
		paletteMap.put(source, mapped);
	}

	public void setMatPalette(final MatPalette matPalette) {
		this.matPalette = matPalette;
	}

}
