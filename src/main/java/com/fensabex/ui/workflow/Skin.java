/*
 * Holds the shared look of the workflow editor as public static final values: handle and component
 * shapes, colours, stroke widths, fonts and the unit node gradient paint. PortCable, for example,
 * reads SELECTED_COLOR and PATH_DISABLED_COLOR here. The values are built once when the class
 * loads and are shared by every caller.
 */
package com.fensabex.ui.workflow;

import com.fensabex.ui.gxui.GxColor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;

public class Skin {

    public static final float DEFAULT_HANDLE_SIZE = 10;
    public static final float DEFAULT_COMP_SIZE = 16;
    /**
     * Circles 10 and 16 wide with their bounding box at the origin, so callers place them by
     * offsetting or translating.
     */
    public static final Shape DEFAULT_HANDLE_SHAPE = new Ellipse2D.Float(0, 0, DEFAULT_HANDLE_SIZE, DEFAULT_HANDLE_SIZE);
    public static final Shape DEFAULT_COMP_SHAPE = new Ellipse2D.Float(0, 0, DEFAULT_COMP_SIZE, DEFAULT_COMP_SIZE);

    public static final Color BACKGROUND_COLOR = new Color(42, 42, 42);
    public static final Stroke GRID_STROKE = new BasicStroke(1);
    public static final Color DISABLED_COLOR = new Color(90, 90, 75);
    public static final Color SELECTED_COLOR = new Color(248, 95, 70);
    public static final Color TOA_ORANGE_COLOR = new Color(250, 171, 62);
    public static final Color PATH_ENABLED_COLOR = new Color(250, 216, 75);
    public static final Color PATH_DISABLED_COLOR = new Color(80, 80, 80);
    public static final Color NAME_ENABLED_COLOR = new Color(185, 185, 185);
    public static final Color NAME_DISABLED_COLOR = new Color(135, 135, 135);
    public static final Color LABEL_GRAY_COLOR = new Color(153, 153, 153);
    /**
     * UNIT_NODE_PAINT below reads UNIT_NODE_GRADIENT_TARGET, which is declared before it, so it is
     * initialised in time.
     */
    public static final Color UNSELECT_COLOR = Color.black;
    public static final Color SYNTHETIC_HIGHTLIGHT_COLOR = GxColor.activeLabelColor;
    /**
     * Alpha 0 makes this colour fully transparent whatever its RGB values.
     */
    public static final Color DUMMY_COLOR = new Color(64, 64, 64, 0);

    /**
     * Widths 2, 3 and 1 for normal, emphasised and thin lines.
     */
    public static final BasicStroke DEFAULT_STROKE = new BasicStroke(2);
    public static final BasicStroke FAT_STROKE = new BasicStroke(3);
    public static final BasicStroke THIN_STROKE = new BasicStroke(1);

    public static final Color DEFAULT_TEXT = new Color(232, 232, 232);
    public static final Color UNIT_NODE_TITLE = new Color(218, 218, 218);

    public static final Color PORT_LABEL_FILL = new Color(67, 67, 67);

    /**
     * Fonts are requested by family name, and Java substitutes a default font when a family is not
     * installed.
     */
    public static final Font DEFAULT_SMALL_FONT = new Font("Lucida Grande", Font.PLAIN, 11);
    public static final Font DEFAULT_MEDIUM_FONT = new Font("Myriad", Font.PLAIN, 16);
    public static final Font DEFAULT_BOLD_FONT = new Font("Myriad", Font.BOLD, 16);

    public static final Font SMALL_TABLE_FONT = new Font("Lucida Grande", Font.PLAIN, 11);
    public static final Font MEDIUM_TABLE_FONT = new Font("Lucida Grande", Font.PLAIN, 12);
    public static final Font LOG_TABLE_FONT = new Font("Monaco", Font.PLAIN, 12);

    /**
     * An alpha of 80 out of 255 keeps these tints translucent over the node body.
     */
    public static final Color UNIT_NODE_GRADIENT_EVENT = new Color(255, 0, 0, 80);
    public static final Color UNIT_NODE_GRADIENT_FLOW_CONTROL = new Color(180, 180, 180, 80);
    public static final Color UNIT_NODE_GRADIENT_TARGET = new Color(34, 34, 34, 200);

    /**
     * A vertical gradient at x 50 runs from y 0 to y 26; being acyclic, it stays at the end
     * colours above and below that range.
     */
    public static final GradientPaint UNIT_NODE_PAINT = new GradientPaint(50, 0, new Color(21, 21, 21, 200), 50, 26, Skin.UNIT_NODE_GRADIENT_TARGET);

    public static final Color PUBLISHED_IO_UNIT_NODE_C1 = new Color(31, 48, 57, 200);
    public static final Color PUBLISHED_IO_UNIT_NODE_C2 = new Color(41, 57, 66, 200);

}
