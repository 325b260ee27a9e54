/*
 * Draws a bent line showing a low and a high position, each held in static fields as 0 to 100000,
 * and turns them into sample offsets within the waveform view's selection. paint runs updateBounds
 * first, so every repaint clamps both values and refreshes lowBound and highBound before drawing.
 * The fields are static, so all instances and other classes share one range.
 */
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

class RangeBar extends JPanel {
    public static int lowValue;
    public static int highValue;
    public static int lowBound;
    public static int highBound;
    public boolean enabled;
    public static int[] xPoints;
    int[] yPoints;
    int span;
    public static byte status;

    public RangeBar() {
        setBackground(AudioSettings.accentColor);
        setBorder(new EtchedBorder(EtchedBorder.LOWERED));
        xPoints = new int[4];
        yPoints = new int[4];
    }

    /**
     * Paints the background and border itself, then draws the line in white when enabled or gray
     * when disabled, and records which case applied in enabled.
     */
    public void paint(Graphics g) {
        paintComponent(g);
        paintBorder(g);

        if (isEnabled()) {
            g.setColor(Color.white);
            enabled = true;
        } else {
            g.setColor(Color.gray);
            enabled = false;
        }
        updateBounds();
        // Draw the polyline to reflect the current range bar positions.
        xPoints[0] = this.getBounds().x + 4;
        yPoints[0] = this.getBounds().height - 4;
        // Maps 0 to 100000 across the width less 4 pixels of margin on each side: with width 208
        // and lowValue 50000, x is 0.5 * 200 + 4 = 104.
        xPoints[1] = (int) (((double) lowValue / 100000.0) *
                (double) (this.getBounds().width - 8)) + 4;
        yPoints[1] = 4;
        xPoints[2] = (int) (((double) highValue / 100000.0) *
                (double) (this.getBounds().width - 8)) + 4;
        yPoints[2] = 4;
        xPoints[3] = this.getBounds().width - 4;
        yPoints[3] = yPoints[0];
        g.drawPolyline(xPoints, yPoints, 4);
    }

    // Clamps the envelope values and maps them onto the marked range.
    void updateBounds() {
        // Keep both values between 0 and 100000.
        if (lowValue < 0) {
            lowValue = 0;
        }
        if (lowValue > 100000) {
            lowValue = 100000;
        }
        if (highValue < 0) {
            highValue = 0;
        }
        if (highValue > 100000) {
            highValue = 100000;
        }
        // A low value above the high one is pulled down to it, so the drawn line never folds back
        // on itself.
        if (lowValue > highValue) {
            lowValue = highValue;
        }
        // Get sample offset and length of the selection.
        lowBound = (int) MainFrame.waveformView.startPos;
        if (lowBound < 0) {
            lowBound = 0;
        }
        highBound = (int) MainFrame.waveformView.endPos;
        // An end position of zero or less means the whole length, so the bound falls back to
        // maxSampleLength.
        if (highBound <= 0) {
            highBound = MainFrame.maxSampleLength;
        }
        span = highBound - lowBound;
        // Map the 0 to 100000 range onto the selection.
        highBound = (int) (((double) highValue / 100000.0) * (double) span) + lowBound;
        lowBound = (int) (((double) lowValue / 100000.0) * (double) span) + lowBound;
    }
}
