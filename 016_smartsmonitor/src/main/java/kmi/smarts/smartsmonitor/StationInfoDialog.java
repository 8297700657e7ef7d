package kmi.smarts.smartsmonitor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

/**
 * SmartsMonitor StationData dialog object.
 * Holds information obtained from the SMARTSNode station
 * with which it is associated, and displays it in text and
 * graphic form.
 */
public class StationInfoDialog extends JDialog
{
    BorderLayout borderLayout1 = new BorderLayout();
    GraphPanel graphPanel = new GraphPanel( this );
    GridLayout gridLayout1 = new GridLayout();
    JButton jButton1 = new JButton();
    JPanel buttonPanel = new JPanel();
    JPanel centerPanel = new JPanel();
    JScrollPane infoScrollPane = new JScrollPane();
    JScrollPane graphScrollPane = new JScrollPane();
    JScrollPane runLogScrollPane = new JScrollPane();
    JScrollPane errorLogScrollPane = new JScrollPane();
    JTextArea errorLogText = new JTextArea();
    JTextPane infoText = new JTextPane();
    JTextArea runLogText = new JTextArea();

    /** PaintBuf holds the packet history information received
    from the station. Each entry is a 16 bit value. The upper 4 bits
    are flags indicating special information (error, warning, log, event),
    while the least significant 12 bits hold the value.

    Hence, a possible paintBuf value is 0x8123, which indicates
    an Error event (8) occurred while the value of the packet thread
    was 291 (0x123)
    */
    short[] paintBuf = null;

    /** Date object used for tool tip text */
    Date pktTime = new Date();
    

    /** Time the packet was received, in ms, since Jan 1, 1970 */
    long _pktRTC = 0; // timestamp of packet
    
    //Construct the dialog
    public StationInfoDialog(Frame frame, String title, boolean modal) {
        super(frame, title, modal);
        try {
            jbInit();
            pack();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    public StationInfoDialog( )
    {
        this( null, "", false);
    }
    //Construct the dialog with the station's data
    public StationInfoDialog( String stationId,
        long rtc,
        String infoStr,
        String runLog,
        String errorLog,
        short[] paintBuf)
    {
        // The delegated constructor runs jbInit and pack before the station data is assigned.
        this(null, stationId, false);
        _pktRTC = rtc;
        infoText.setText( infoStr );
        runLogText.setText( runLog );
        errorLogText.setText( errorLog );
        this.paintBuf = paintBuf;
    }
    //Component initialization
    void jbInit() throws Exception {
        graphScrollPane.setPreferredSize( new Dimension( 600, 190 ) );
        // The width fits a week of history: 70 + 168 hours * 60 minutes * 2 px = 20230.
        graphPanel.setPreferredSize( new Dimension( 20230, 150 ) );
        graphPanel.setLayout(null);
        graphPanel.setBackground( Color.darkGray );
        graphPanel.setForeground(Color.white);
        infoText.setContentType( "text/html" );
        infoText.setOpaque(false);
        infoText.setEditable( false );
        runLogText.setWrapStyleWord( true );
        runLogText.setLineWrap( true );
        runLogText.setOpaque( true );
        runLogText.setEditable( false );
        runLogText.setBackground( new Color(220,255,220) );
        errorLogText.setWrapStyleWord( true );
        errorLogText.setLineWrap( true );
        errorLogText.setOpaque( true );
        errorLogText.setEditable( false );
        errorLogText.setBackground( new Color(255,220,220) );
        infoScrollPane.getViewport().add( infoText, null );
        // There is one row for each scroll pane: info, graph, run log and error log.
        gridLayout1.setRows( 4 );
        centerPanel.setLayout( gridLayout1 );
        getContentPane().add( centerPanel, BorderLayout.CENTER );
        getContentPane().add( buttonPanel, BorderLayout.SOUTH );
        centerPanel.add( infoScrollPane, null );
        infoScrollPane.getViewport().add( infoText, null );
        centerPanel.add( graphScrollPane, null);
        graphScrollPane.getViewport().add( graphPanel, null);
        centerPanel.add( runLogScrollPane, null);
        runLogScrollPane.getViewport().add( runLogText, null );
        centerPanel.add( errorLogScrollPane, null);
        errorLogScrollPane.getViewport().add( errorLogText, null );
    }
    
    /**
     *  This class is a JPanel that does the real work drawing packet
     *  history.
    */
    static class GraphPanel extends JPanel {
        /** x coordinate, in pixels, where the graph starts */
        public final static int leftMargin = 70;
        private final int topMargin;
        private final int bottomMargin;
        private final int maxSeconds;
        private final int xSpacing; // # pixels per minute of history
        private final StationInfoDialog owner;
        /**
         * Constructor takes the dialog whose packet history
         * is drawn.
         */
        public GraphPanel( StationInfoDialog owner ) {
            this.owner = owner;
            topMargin = 80;
            bottomMargin = 2;
            maxSeconds = 4;
            // the number of x pixels per minute
            xSpacing = 2;
            // A non-null tooltip registers the panel, so that getToolTipText(MouseEvent) is
            // consulted on hover.
            setToolTipText( "..." );
        }
        public String getToolTipText( MouseEvent event ) {
            int x = event.getX()-leftMargin;
            // Integer division snaps the mouse to whole minutes, one per xSpacing pixels, then
            // converts to seconds. For example, x = 240 gives (240 - 70) / 2 = 85 minutes, or 5100
            // seconds before the packet time. Points left of the margin clamp to 0, which shows
            // the packet time itself.
            int scaledX = (x / xSpacing ) * 60;
            if ( scaledX < 0 )
                scaledX = 0;
            // The shared pktTime Date is reused for every tooltip, not reallocated.
            owner.pktTime.setTime( owner._pktRTC - scaledX * 1000 );
            String val = owner.pktTime.toString();
            setToolTipText( val );
            return val;
        }
        public void paint( Graphics g ) {
            super.paint( g );
            // The plotting band lies between the margins. At a height of 150 this is 150 - 80 - 2
            // = 68 px.
            int height = getHeight() - topMargin - bottomMargin;
            // The midline is half the band up from the bottom. At a height of 150 it sits at y =
            // 148 - 34 = 114, which is the 2000 ms level.
            int y0 = (getHeight() - bottomMargin) - height/2;
            for ( int i = 0; i < 168; ++i  ) {
                g.setColor( Color.cyan );
                // Hour ticks fall every 60 minutes * 2 px = 120 px, matching the
                // one-entry-per-minute spacing of the samples.
                int x = leftMargin + xSpacing*(i*60);
                g.drawString( "T -"+i+" hrs", x, 10 );
                g.setColor( Color.gray );
                g.drawLine( x, y0-5, x, y0+5 );
            }
            g.drawLine( leftMargin, y0, getWidth() , y0 );
            g.setColor( Color.cyan );
            g.drawString( ""+maxSeconds+" sec", 2, topMargin+5 ); // top
            g.drawString( ""+(maxSeconds/2)+" sec",  2,  y0+5 ); // middle
            g.drawString( "0 sec", 2, getHeight() ); // bottom
            g.setColor( Color.red );
            g.drawString( "Error", 2, 20 );
            g.setColor( Color.yellow );
            g.drawString( "Warning", 2, 35 );
            g.setColor( Color.white );
            g.drawString( "Log", 2, 50 );
            g.setColor( Color.magenta );
            g.drawString( "Event", 2, 65 );
            
            g.setColor( Color.white );
            int prevY = 0;
            // paintBuf must be non-null before the panel is painted.
            for ( int i = 0; i < owner.paintBuf.length; ++i ) {
                // The short widens to int with sign extension, but both masks keep only bits 0-15.
                // For example, 0x8123 gives val 291 and valFlags 0x8000 (Error).
                int val = 0x0FFF & owner.paintBuf[i];
                int valFlags = 0xF000 & owner.paintBuf[i];
                // 0x0FFF ends the drawing, so any entries after it are ignored.
                if ( val == 0x0FFF ) // 4095 marks the end of the data
                    return;
                int y = 80; // top
                // 4094 is pinned to the top margin.
                if ( val == 0x0FFE ) // 4094
                    y = 80; 
                else if ( val == 0 ) { // along bottom
                    y = getHeight() - 2; 
                } else { // else scale between 0.0 and 4000 msec
                    // Values scale linearly so that 4000 ms reaches the top margin, matching the
                    // "4 sec" label. For example, 2000 at a height of 150 maps to 148 - 34 = 114.
                    // Values above 4000 plot above the margin.
                    y = getHeight() - 2 - (int)(height*( (val)/4000.0f));
                }
                // Each entry takes 2 px, one minute of history.
                int x = leftMargin + 2* i;
                // The first sample has no predecessor, so it is drawn as a single point.
                if ( i == 0 ) {
                    g.drawLine( x, y, x, y );
                } else {
                    g.drawLine( x-1, prevY, x, y );
                }
                prevY = y;
                // The flag marks sit in rows just above the matching legend labels at y
                // 20/35/50/65.
                if ( valFlags != 0 ) {
                    if ( (valFlags & 0x8000) != 0 ) {
                        g.setColor( Color.red );
                        g.fillRect( x, 15, 2, 4 );
                    }
                    if ( (valFlags & 0x4000) != 0 ) {
                        g.setColor( Color.yellow );
                        g.fillRect( x, 30, 2, 4 );
                    }
                    if ( (valFlags & 0x2000) != 0 ) {
                        g.setColor( Color.white );
                        g.fillRect( x, 45, 2, 4 );
                    }
                    if ( (valFlags & 0x1000) != 0 ) {
                        g.setColor( Color.magenta );
                        g.fillRect( x, 60, 2, 4 );
                    }
                    // reset color
                    g.setColor( Color.white );
                }
            }
        }
        
    }
}
