/*
 * Declares fourteen public static final fields, each holding a new instance of one nested class of
 * the app's generated R class.
 */
package app.config;

import com.belrino.moplusapp.R;

/**
 * Holds one instance per resource type so that every resource class is referenced.
 */
@SuppressWarnings("unused")
public final class ResourceIds {
    /**
     * Each field is built in declaration order when ResourceIds is first initialized, so loading
     * this class also loads every listed R nested class.
     */
    public static final R.array arrays = new R.array();
    public static final R.attr attrs = new R.attr();
    public static final R.color colors = new R.color();
    public static final R.drawable drawables = new R.drawable();
    public static final R.id ids = new R.id();
    public static final R.integer integers = new R.integer();
    public static final R.layout layouts = new R.layout();
    public static final R.menu menus = new R.menu();
    public static final R.raw raws = new R.raw();
    public static final R.string strings = new R.string();
    public static final R.style styles = new R.style();
    public static final R.xml xmls = new R.xml();
    public static final R.styleable styleables = new R.styleable();
    public static final R.dimen dimens = new R.dimen();
}
