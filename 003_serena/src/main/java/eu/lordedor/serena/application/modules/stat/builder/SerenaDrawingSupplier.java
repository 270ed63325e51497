package eu.lordedor.serena.application.modules.stat.builder;

import java.awt.Color;
import java.awt.Paint;
import java.util.Arrays;
import java.util.List;

import org.jfree.chart.plot.DefaultDrawingSupplier;

/**
 * Supplies chart series paints by cycling through a fixed list of colors rather than the inherited
 * default sequence.
 */
public class SerenaDrawingSupplier extends DefaultDrawingSupplier {
    
   
    private	static final long serialVersionUID = -7797970674694740993L;
    
	/**
	 * Palette for the no-argument constructor; series take these colors in this order, wrapping
	 * after the twentieth.
	 */
	private static final Color [] DEFAULT_COLOR_LIST = {
        new Color(0xFFC0FF),
        new Color(0xBACFFF),
        new Color(0xC0C0FF),
        new Color(0x8FDEC4),
        new Color(0xD0FFFF),
        new Color(0xABD680),
        new Color(0xC0FFC0),
        new Color(0xDCC1FF),
        new Color(0xFFFFC0),
        new Color(0x74A9FF),
        new Color(0xFFC0C0),
        new Color(0xEAD8A9),
        new Color(0xFFC9AE),
        new Color(0xDFE780),
        new Color(0xFFD384),
        new Color(0xB08EFA),
        new Color(0xF9FF84),
        new Color(0xCECB80),
        new Color(0xD9FFA6),
        new Color(0xFFE0FF)};
	/**
	 * Paint returned when the list cannot supply a color, for example when it is null or empty.
	 */
	private static final Color DEFAULT_COLOR = Color.RED;
    
	private List<Color> colorList;
    
    private int cursor;
    
    
    /**
     * Default constructor that uses the standard colors as its palette.
     */
    public SerenaDrawingSupplier() {
        // Arrays.asList gives a fixed-size list view over the shared palette array.
        this (Arrays.asList(DEFAULT_COLOR_LIST));
    }
    
    /**
     * Creates a <code>SerenaDrawingSupplier</code> and configure its internal colors with the colors contained 
     * in colorList.
     * 
     * @param colorList a list of color that will be used to paint series.
     */
    public SerenaDrawingSupplier(final List<Color> colorList) {
        super();
        
        setColorList(colorList);
        // Starts at the first color; calling initCursor later restarts the cycle the same way.
        initCursor();
    }
    
    /**
     * Returns the next color in the internal list.
     * 
     * @return the next color in the internal list.
     */
    public Paint getNextPaint() {
    	Paint ret = DEFAULT_COLOR;
    	try{
    		ret = getColorList().get(getCursor());
    		// Read first, then advance. With 20 colors, the call that returns index 19 moves the
    		// cursor back to 0.
    		setCursor((getCursor() + 1) % getColorList().size());
    	}catch(Exception e){
    	}
        return ret;
    }

    /**
     * Resets the cursor to the first color in internal list. 
     */
    public void initCursor() {
        setCursor(0);
    }
    
    /**
     * Returns the internal list of colors;
     * 
     * @return the internal list of colors;
     */
    public List<Color> getColorList() {
        return this.colorList;
    }


    /**
     * Sets the internal color list.
     * 
     * @param colorList The internal color list to set.
     */
    private void setColorList(final List<Color> colorList) {
        this.colorList = colorList;
    }


    /**
     * Returns the current cursor position
     * @return an int representing the current cursor position inside the internal list. 
     */
    private int getCursor() {
        return this.cursor;
    }


    /**
     * Sets the current cursor position inside the internal list.
     *  
     * @param cursor the new cursor position to set.
     */
    private void setCursor(final int cursor) {
        this.cursor = cursor;
    }
}
