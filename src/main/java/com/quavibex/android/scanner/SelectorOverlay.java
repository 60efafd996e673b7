/*
 * Shows and edits a four-corner selection over a preview frame. AddPerimeterPoints copies corner
 * points in and triggers a redraw; draw joins them into a quadrilateral and labels the corners 1
 * to 4; onTouch moves whichever corner lies nearest a touch and keeps each corner in its own
 * quadrant of the frame. setOffsets must be called before touches can do anything: it supplies the
 * frame size and the screen offset used to turn raw touch coordinates into frame coordinates, and
 * while width and height are 0 every touch falls outside. Touch handling is attached in the
 * constructor or by EnableUserInput and detached by DisableUserInput.
 */
package com.quavibex.android.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

public class SelectorOverlay extends View implements View.OnTouchListener
{
	private static final String LOG_TAG = "ScannerPDF::SelectorOverlay";
    
    AppContext m_Inst = AppContext.getInstance();
    
    Point m_Coords[];
    Context m_Context;
    float m_fResize;
    int m_previewFrameW;
    int m_previewFrameH;
    int m_offsetX;
    int m_offsetY;
    
    public SelectorOverlay(Context c,boolean user_input) 
    {
        super(c);
        m_Context = c;
        if (user_input) setOnTouchListener(this);
    }
    
    public void EnableUserInput()
    {
    	setOnTouchListener(this);
    }
   	
   	public void DisableUserInput()
   	{
   		setOnTouchListener(null);
   	}
    
    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        Paint paint = new Paint();
        paint.setShadowLayer(Constants.m_nSmallShadow, 1, 1, 0xFF000000);
        paint.setColor(0xFF00FF00);
        paint.setAntiAlias(true);
        
        Paint text_paint = new Paint();
        text_paint.setColor(Constants.m_nClrTextBlack);
        text_paint.setTextAlign(Paint.Align.CENTER); 
        text_paint.setTextSize(Constants.m_nTextSizeMedium);
        text_paint.setTypeface(AppContext.m_Typeface);
        
        
        if (m_Coords!=null)
        {
	        if (m_Coords.length==4)
	        {
	        	// Edges run 0 to 1 to 3 to 2 and back, so the corners are laid out top-left,
	        	// top-right, bottom-left, bottom-right, the same layout onTouch enforces.
	        	canvas.drawLine(m_Coords[0].x, m_Coords[0].y,m_Coords[1].x, m_Coords[1].y,paint);
	        	canvas.drawLine(m_Coords[1].x, m_Coords[1].y,m_Coords[3].x, m_Coords[3].y,paint);
	        	canvas.drawLine(m_Coords[3].x, m_Coords[3].y,m_Coords[2].x, m_Coords[2].y,paint);
	        	canvas.drawLine(m_Coords[2].x, m_Coords[2].y,m_Coords[0].x, m_Coords[0].y,paint);
	        }
	        for (int i=0;i<4;i++)
	        {
	        	canvas.drawCircle(m_Coords[i].x, m_Coords[i].y,Constants.m_nRoundCornerRadius,paint);
	        	// The baseline is pushed down by half the corner radius so the number sits near
	        	// the circle's centre.
	        	canvas.drawText(""+(i+1), m_Coords[i].x, m_Coords[i].y+Constants.m_nRoundCornerRadius/2, text_paint);
	        }
        }
    }

    public void AddPerimeterPoints(Point[] c)
    {
    	m_Inst.Debug(LOG_TAG, "AddPerimeterPoints:"+c.length);
    	
        // A copy, so moves in onTouch leave the caller's points (those Auto sends back) as they were.
        m_Coords = new Point[c.length];
        for (int i = 0; i < c.length; i++)
        	m_Coords[i] = new Point(c[i]);
        invalidate(); 
    }
    
    public Point getPerimeterPoint(int index)
    {
    	// Gives back the stored Point itself, which later touches may move; null when no points
    	// are set or the index is past the end.
    	if (m_Coords == null || index >= m_Coords.length)
    		return null;
    	
    	return m_Coords[index];
    }
    
    public void setOffsets(int width,int height,int offX,int offY)
    {
    		m_previewFrameW = width;
    		m_previewFrameH = height;
            m_offsetX = offX;
            m_offsetY = offY;
    }
    
    private int Distance(Point a, Point b)
    {
    	// Euclidean distance truncated to int; for example (0,0) to (3,4) gives 5.
    	return (int) Math.sqrt(Math.pow(b.x-a.x, 2) + Math.pow(b.y-a.y, 2));
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) 
    {
    	if (m_Coords == null)
    	    return false;
    	
    	// Raw coordinates are screen-based; with raw (250,400) and offsets (50,100) the point in
    	// the frame is (200,300).
    	int x = ((int) event.getRawX() - m_offsetX);
        int y = ((int) event.getRawY() - m_offsetY);
       
        int index=0;
        int min_dist=Integer.MAX_VALUE;
        // Bounds are strict, so a touch exactly on the frame edge or at 0 is treated as outside.
        if (x>0 && x<m_previewFrameW && y>0 && y<m_previewFrameH)
        {
	        for (int i=0;i<4;i++)
	        {
	        	int d = Distance(m_Coords[i], new Point(x, y));
	        	// Strict less-than means that on a tie the lower-numbered corner is the one moved.
	        	if (d<min_dist)
	        	{
	        		min_dist = d;
	        		index = i;
	        	}
	        }
	        m_Coords[index] = new Point(x, y);
	        int screen_center_x = m_previewFrameW/2;
	        int screen_center_y = m_previewFrameH/2;
	        // Each corner is held to its quadrant: in an 800x600 frame the centre is (400,300), so
	        // corner 0 dragged to (500,200) ends at (400,200).
	        if ( m_Coords[0].x>screen_center_x	) m_Coords[0].x =screen_center_x;
	        if ( m_Coords[0].y>screen_center_y	) m_Coords[0].y =screen_center_y;
	        if ( m_Coords[1].x<screen_center_x	) m_Coords[1].x =screen_center_x;
	        if ( m_Coords[1].y>screen_center_y	) m_Coords[1].y =screen_center_y;
	        if ( m_Coords[2].x>screen_center_x	) m_Coords[2].x =screen_center_x;
	        if ( m_Coords[2].y<screen_center_y	) m_Coords[2].y =screen_center_y;
	        if ( m_Coords[3].x<screen_center_x	) m_Coords[3].x =screen_center_x;
	        if ( m_Coords[3].y<screen_center_y	) m_Coords[3].y =screen_center_y;
	        invalidate(); 
	        m_Inst.Debug(LOG_TAG, "X:"+x+" Y:"+y+" "+Distance(m_Coords[0], m_Coords[3])+" "+Distance(m_Coords[0], m_Coords[1]));
        }
        	else
        		m_Inst.Debug(LOG_TAG, "outbound");
        // True whenever points exist, even for an outside touch, so the view goes on receiving the
        // rest of the gesture.
        return true;
    }
    
}
