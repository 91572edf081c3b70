package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK v2 Symbol: keeps a line's colour and width, or a surface's colour, fill status and edge width. */
public class Symbol {

	private Color lineColor;
	private int lineWidth;
	private Color surfaceColor;
	private int surfaceStatus;

	public void setLineSymbol(Color color, int width) {
		lineColor = color;
		lineWidth = width;
	}

	public void setSurface(Color color, int status, int lineWidth) {
		surfaceColor = color;
		surfaceStatus = status;
		this.lineWidth = lineWidth;
	}

	public class Color {
		public int red;
		public int green;
		public int blue;
		public int alpha;
	}
}
