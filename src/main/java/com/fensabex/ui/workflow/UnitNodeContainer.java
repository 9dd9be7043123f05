/*
 * Lays out the visual parts of a unit node on a table layout. Row 0 holds the title container with
 * its collapse button and title text, and row 1 holds the unit name together with a strip of small
 * decorators. Output pins go on row 2, input pins on row 3, and custom prims get one row each from
 * row 4 down. A single constraints object is reused for every placement, so each method sets the
 * fields it needs before calling setConstraints. The outer unitNode must be assigned before the
 * nested title container is built, and the fields are nulled by dispose.
 */
package com.fensabex.ui.workflow;

import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxText;
import com.fensabex.core.lib.Logging;
import com.fensabex.ui.gxui.GxUIButton;
import com.fensabex.ui.gxui.GxUIUtils;
import com.fensabex.ui.gxui.layout.GxBoxLayout;
import com.fensabex.ui.gxui.layout.GxLayoutOperation;
import com.fensabex.ui.gxui.layout.GxLayoutPrim;
import com.fensabex.ui.gxui.layout.GxTableLayout;
import com.fensabex.ui.gxui.layout.GxTableLayoutConstraints;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;

/**
 * Container class for GxPrim stuff on UnitNodes (basically a TableLayout with labels)
 */
public class UnitNodeContainer extends GxLayoutPrim {
    GxTableLayout tableLayout;
    /**
     * Every placement reuses this one object, so a field a call does not set keeps the value from
     * the previous call; for example, gridwidth stays 1 after a pin group is placed.
     */
    GxTableLayoutConstraints constraints;
    TitleContainer titleContainer;
    GxText unitNameText;
    /**
     * Custom prims are kept in the order they were added; a prim's index sets its row, with index
     * 0 on row 4.
     */
    ArrayList<GxPrim> customPrims = new ArrayList<>();
    /**
     * Created at declaration, so it already exists when init adds it as a child and positions it.
     */
    DecoratorContainer decoratorContainer = new DecoratorContainer();


    UnitNode unitNode;

    // constraints layout values
    static final int OUTPUT_PORT_CONTAINER_Y = 2; // where in grid a port is located.
    static final int OUTPUT_PORT_CONTAINER_X = 0; // position on a grid, nth column
    /**
     * Custom prims start one row below this, so the first lands on row 4, below the input pins on
     * row 3.
     */
    private static final int CUSTOM_NODE_CONTAINER_Y = 3; // where we start to place custom pins
    private static final int CUSTOM_NODE_CONTAINER_X = 0;
    private static final int CUSTOM_NODE_CONTAINER_ANCHOR = GridBagConstraints.CENTER;
    static final int OUTPUT_PORT_CONTAINER_ANCHOR = GridBagConstraints.EAST;
    static final int PORT_CONTAINER_WIDTH = 1; // how many cells it takes up
    static final int INPUT_PORT_CONTAINER_Y = 3; // grid row of the input ports
    static final int INPUT_PORT_CONTAINER_X = 0;
    static final int INPUT_PORT_CONTAINER_ANCHOR = GridBagConstraints.WEST;
    static final int TITLE_TEXT_Y = 0;
    static final int TITLE_TEXT_ANCHOR = GridBagConstraints.WEST;
    static final int UNIT_NAME_Y = 1;
    static final int UNIT_NAME_ANCHOR = GridBagConstraints.WEST;
    /**
     * Upper bound for both the width and the height of a decorator; addDecorator drops anything
     * larger.
     */
    private static final double DECORATOR_SIZE_CONSTRAINT = 24;

    public UnitNodeContainer(UnitNode _unitNode) {
        // Assigned before init because the TitleContainer built in init reads unitNode to label
        // its collapse button.
        unitNode = _unitNode;
        init();
    }

    private void init() {
        tableLayout = new GxTableLayout();
        constraints = new GxTableLayoutConstraints();

        titleContainer = new TitleContainer();
        addChild(titleContainer);

        unitNameText = new GxText("", Skin.DEFAULT_SMALL_FONT, Skin.LABEL_GRAY_COLOR);
        unitNameText.setPickable(false);
        addChild(unitNameText);

        addChild(decoratorContainer);

        positionTextElements();

        setStroke(null);
        setLayoutManager(tableLayout);
    }

    public TitleContainer getTitleContainer() {
        return titleContainer;
    }

    private void positionTextElements() {
        constraints.gridx = 0;
        constraints.gridy = TITLE_TEXT_Y;
        constraints.anchor = TITLE_TEXT_ANCHOR;
        tableLayout.setConstraints(titleContainer, constraints);

        if (decoratorContainer != null) {
            constraints.gridy = UNIT_NAME_Y;
            // gridx is still 0 from the title placement, so the decorators share row 1 with the
            // unit name but anchor at the line end, while the name anchors west in the same cell.
            constraints.anchor = GridBagConstraints.LINE_END;
            tableLayout.setConstraints(decoratorContainer, constraints);
        }

        constraints.gridx = 0;
        constraints.gridy = UNIT_NAME_Y;
        constraints.anchor = UNIT_NAME_ANCHOR;
        tableLayout.setConstraints(unitNameText, constraints);
    }

    void addOutputPinGroup(PinGroup _group) {
        constraints.gridy = OUTPUT_PORT_CONTAINER_Y;
        constraints.gridx = OUTPUT_PORT_CONTAINER_X;
        constraints.anchor = OUTPUT_PORT_CONTAINER_ANCHOR;
        constraints.gridwidth = PORT_CONTAINER_WIDTH;
        tableLayout.setConstraints(_group, constraints);
        addChild(_group);
    }


    void addInputPinGroup(PinGroup _group) {
        constraints.gridy = INPUT_PORT_CONTAINER_Y;
        constraints.gridx = INPUT_PORT_CONTAINER_X;
        constraints.anchor = INPUT_PORT_CONTAINER_ANCHOR;
        constraints.gridwidth = PORT_CONTAINER_WIDTH;
        tableLayout.setConstraints(_group, constraints);
        addChild(_group);
    }

    public void addCustomPrim(GxPrim _prim) {
        // Duplicates are ignored, so a prim never takes two rows.
        if (!customPrims.contains(_prim)) {
            customPrims.add(_prim);
            constraints.gridx = CUSTOM_NODE_CONTAINER_X;
            // size() already counts the new prim, so the first one gets row 3 + 1 = 4 and the
            // second gets row 5.
            constraints.gridy = CUSTOM_NODE_CONTAINER_Y + customPrims.size();
            constraints.anchor = CUSTOM_NODE_CONTAINER_ANCHOR;
            // A 12-unit top gap separates each custom prim from the row above it.
            constraints.insets = new Insets(12, 0, 0, 0);
            constraints.gridwidth = PORT_CONTAINER_WIDTH;
            tableLayout.setConstraints(_prim, constraints);
            addChild(_prim);
            // Cleared so that later placements through the shared constraints do not pick up this
            // top gap.
            constraints.insets = null;
        }
    }

    /**
     * The remaining custom prims move up into rows 4, 5, ... in list order, so the next one added
     * gets a row of its own.
     */
    public void removeCustomPrim(GxPrim _prim) {
        if (customPrims.contains(_prim)) {
            customPrims.remove(_prim);
            removeChild(_prim);
            for (GxPrim prim : customPrims) {
                GxTableLayoutConstraints primConstraints = tableLayout.getConstraints(prim);
                // Example: with prims A, B and C on rows 4, 5 and 6, removing B leaves C at index
                // 1 and moves it to row 3 + 1 + 1 = 5.
                primConstraints.gridy = CUSTOM_NODE_CONTAINER_Y + customPrims.indexOf(prim) + 1;
                tableLayout.setConstraints(prim, primConstraints);
            }
        }
    }

    @Override
    public void dispose() {
        // The layout is disposed before the references are dropped; after this, the getters and
        // setters that reach these fields throw NullPointerException.
        tableLayout.dispose();
        tableLayout = null;
        constraints = null;

        titleContainer = null;
        unitNameText = null;

        if (customPrims != null) {
            customPrims.clear();
            customPrims = null;
        }

        super.dispose();
    }

    public GxText getTitleText() {
        return titleContainer.titleText;
    }

    public void setTitleText(String _titleText) {
        titleContainer.titleText.setText(_titleText);
    }

    public GxText getUnitNameText() {
        return unitNameText;
    }

    public void setUnitNameText(String _unitNameText) {
        unitNameText.setText(_unitNameText);
    }

    public GxTableLayout getTableLayout() {
        return tableLayout;
    }

    void addDecorator(GxPrim _prim) {
        // Example: a 16 by 16 prim is added, while a 30 by 10 prim is logged and not added because
        // its width exceeds 24.
        if (_prim.getWidth() > DECORATOR_SIZE_CONSTRAINT ||
            _prim.getHeight() > DECORATOR_SIZE_CONSTRAINT) {
            Logging.error("Decorator for unit name: " + getUnitNameText() +
                          " exceeds allowed size of: " + DECORATOR_SIZE_CONSTRAINT +
                          "its size is: " + _prim.getWidth() + ":" + _prim.getHeight());
        } else {
            decoratorContainer.addChild(_prim);
        }
    }

    /**
     * This is a non-static inner class, so it reads the enclosing container's unitNode. It lays
     * out the collapse button, a 6-unit gap and the title text from left to right, sized to fit
     * them.
     */
    public class TitleContainer extends GxLayoutPrim {
        static final double BUTTON_GAP = 6;
        static final int BUTTON_SIZE = 15;
        private final GxUIButton collapseButton;
        private final GxText titleText;

        public TitleContainer() {
            GxBoxLayout boxLayout = new GxBoxLayout();
            boxLayout.setAxis(GxBoxLayout.Axis.X_AXIS);
            boxLayout.setOperation(GxLayoutOperation.FIT_TO_CHILDREN);
            setLayoutManager(boxLayout);

            // The label passed here is replaced at once by "+" when the node is collapsed or "-"
            // when it is expanded.
            collapseButton = new GxUIButton(">");
            collapseButton.setWidth(BUTTON_SIZE);
            collapseButton.setHeight(BUTTON_SIZE);
            collapseButton.setText(unitNode.isCollapsed() ? "+" : "-");
            // The active background is fully transparent because its alpha is 0.
            collapseButton.setActiveBgColor(new Color(0, 0, 0, 0));
            collapseButton.setActive();
            addChild(collapseButton);
            collapseButton.addActionListener((e) -> {
                unitNode.toggleCollapsed();
                collapseButton.setText(unitNode.isCollapsed() ? "+" : "-");
                // Invalidates the node's prim after the toggle so the changed state is picked up.
                GxUIUtils.invalidatePrims(unitNode.nodePrim);
            });
            addChild(GxUIUtils.createHorizontalGlue(BUTTON_GAP));

            titleText = new GxText("", Skin.DEFAULT_MEDIUM_FONT,
                    Skin.UNIT_NODE_TITLE);
            titleText.setPickable(false);
            addChild(titleText);
        }

        public void showCollapseButton(boolean _state) {
            collapseButton.setVisible(_state);
        }
    }

    /**
     * Holds decorators side by side along the X axis, sized to fit them; addDecorator keeps each
     * child within 24 by 24.
     */
    class DecoratorContainer extends GxLayoutPrim {
        public DecoratorContainer() {
            GxBoxLayout boxLayout = new GxBoxLayout();
            boxLayout.setAxis(GxBoxLayout.Axis.X_AXIS);
            boxLayout.setOperation(GxLayoutOperation.FIT_TO_CHILDREN);

            setLayoutManager(boxLayout);
        }
    }
}
