/*
 * Holds a content item's toolbar as parsed from a plist dict. FACTORY reads the opacity, the
 * rate-control flag, a flat list of buttons and a list of menus, and each menu holds its own
 * buttons built by the same ToolbarButton factory. Arrays go through Plists.list, so a missing or
 * non-array ButtonList or MenuList gives an empty list rather than null, and only dict entries
 * become objects. The fields are set only by the factories and are read through getters.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The toolbar under a content item: buttons by Type (the BUTTON_TYPE_ values) and menus of
 * buttons.
 */
public class ContentToolBar implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String BUTTON_TYPE_FACEBOOK = "Facebook";
    public static final String BUTTON_TYPE_TWITTER = "Twitter";
    public static final String BUTTON_TYPE_EMAIL = "Email";
    public static final String BUTTON_TYPE_RATE = "Rate";
    public static final String BUTTON_TYPE_BOOKMARK = "Bookmark";

    public static final TransferrableObjectFactory<ContentToolBar> FACTORY = new TransferrableObjectFactory<ContentToolBar>() {
        @Override
        public ContentToolBar createObject(HashMap<String, ?> data) {
            ContentToolBar toolBar = new ContentToolBar();
            // The value 1 is passed to SafeCast as the fallback for Opacity.
            toolBar.opacity = SafeCast.toInt(data.get("Opacity"), 1);
            toolBar.rateControl = SafeCast.toBool(data.get("RateControl"));
            // Entries of ButtonList that are not dicts are skipped, so the list can be shorter
            // than the plist array.
            toolBar.buttonList = Plists.list(data.get("ButtonList"), ToolbarButton.FACTORY);
            toolBar.menuList = Plists.list(data.get("MenuList"), ToolbarMenu.FACTORY);
            return toolBar;
        }
    };

    private int opacity;
    private boolean rateControl;
    private ArrayList<ToolbarButton> buttonList;
    private ArrayList<ToolbarMenu> menuList;

    public int getOpacity() { return opacity; }
    public boolean isRateControl() { return rateControl; }
    public ArrayList<ToolbarButton> getButtonList() { return buttonList; }
    public ArrayList<ToolbarMenu> getMenuList() { return menuList; }

    public static class ToolbarButton implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Package-private, so buttons are built from inside the model package; here both the
         * toolbar factory and the menu factory use it.
         */
        static final TransferrableObjectFactory<ToolbarButton> FACTORY = new TransferrableObjectFactory<ToolbarButton>() {
            @Override
            public ToolbarButton createObject(HashMap<String, ?> data) {
                ToolbarButton button = new ToolbarButton();
                button.type = SafeCast.toString(data.get("Type"));
                button.img = SafeCast.toString(data.get("Img"));
                return button;
            }
        };

        private String type, img;

        public String getType() { return type; }
        public String getImg() { return img; }
    }

    public static class ToolbarMenu implements Serializable {
        private static final long serialVersionUID = 1L;

        static final TransferrableObjectFactory<ToolbarMenu> FACTORY = new TransferrableObjectFactory<ToolbarMenu>() {
            @Override
            public ToolbarMenu createObject(HashMap<String, ?> data) {
                ToolbarMenu menu = new ToolbarMenu();
                // A menu's ButtonList uses the same button factory, so menu buttons carry Type and
                // Img just like toolbar buttons.
                menu.buttonList = Plists.list(data.get("ButtonList"), ToolbarButton.FACTORY);
                return menu;
            }
        };

        private ArrayList<ToolbarButton> buttonList;

        public ArrayList<ToolbarButton> getButtonList() { return buttonList; }
    }
}
