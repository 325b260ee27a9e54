/*
 * Shows a small Swing dialog for viewing and editing the marked area of the main waveform view, as
 * start, end and length fields plus step buttons. open() builds and shows a new dialog at the
 * remembered position; close() saves that position, disposes the dialog and removes every listener
 * the constructor attached. The controls report to MainFrame's shared action handler and, when a
 * field loses focus, to FocusHandler. applyStart and applyEnd parse a field with Units.toRawTime,
 * clamp it, write waveformView.startPos or endPos, then updateFields rewrites all three fields
 * from those positions and the view is repainted.
 */
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class AreaDialog extends JDialog 

{

   /**
    * Set by open(); it stays null until the first open, so close() and setControlsEnabled() do
    * nothing before then.
    */
   public static AreaDialog instance;
   /**
    * Screen position for the next open(); close() stores the dialog's last position here, so the
    * dialog reappears where it was left.
    */
   public static int lastX = 620;
   public static int lastY = 460;
   /**
    * Chooses which end a length edit moves: true keeps startPos and moves endPos, false keeps
    * endPos and moves startPos. updateFields mirrors it into the two radio buttons.
    */
   static boolean extendRight = false;
   /**
    * Stored by setControlsEnabled; while false, updateFields shows "0" in every field instead of
    * the marked positions.
    */
   static boolean enabled = false;

   WindowCloseHandler windowHandler;
   FocusHandler focusHandler;
   JPanel rangePanel = new JPanel();
   /**
    * The controls are static and are reused by every dialog that open() builds, so handleAction
    * and FocusHandler can compare event sources against them without a dialog reference.
    */
   static JTextField startField = new JTextField();
   static JTextField endField = new JTextField();

   JPanel expandPanel = new JPanel();
   static JRadioButton toLeftButton = new JRadioButton();
   static JTextField lengthField = new JTextField();
   static JLabel rightLabel = new JLabel(" to right ");
   static JRadioButton toRightButton = new JRadioButton();

   JPanel leftButtonPanel = new JPanel();
   static JButton leftStartButton = new JButton();
   static JButton leftDecButton = new JButton();
   static JButton leftIncButton = new JButton();

   JPanel rightButtonPanel = new JPanel();
   static JButton rightDecButton = new JButton();
   static JButton rightIncButton = new JButton();
   static JButton rightEndButton = new JButton();

//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////

public AreaDialog (Frame parent) 

{

   // The main frame is the owner, so the dialog stays tied to that window.
   super(parent);

   // Closing is handled by close(), which also removes the listeners
   //   added in this constructor.

   setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

   // Build the GUI

   getContentPane().setLayout(new GridLayout(4, 1, 0, 0));
   // Stays hidden until open() has positioned and packed it.
   setVisible(false);
   setTitle("Marked Area");

   rangePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
   getContentPane().add(rangePanel);

   startField.setColumns(9);
   rangePanel.add(startField);
   // Every control gets the same action command; handleAction tells the controls apart by source
   // object, not by command.
   startField.setActionCommand("AreaWin");
   startField.setHorizontalAlignment(JTextField.RIGHT);

   rangePanel.add(new JLabel(" - "));

   endField.setColumns(9);
   rangePanel.add(endField);
   endField.setActionCommand("AreaWin");
   endField.setHorizontalAlignment(JTextField.RIGHT);

   expandPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
   getContentPane().add(expandPanel);

   toLeftButton.setText("to left");
   toLeftButton.setToolTipText("Expand marked area entered size to left");
   toLeftButton.setActionCommand("AreaWin");
   expandPanel.add(toLeftButton);

   lengthField.setColumns(7);
   expandPanel.add(lengthField);
   lengthField.setActionCommand("AreaWin");
   lengthField.setHorizontalAlignment(JTextField.RIGHT);

   expandPanel.add(rightLabel);

   toRightButton.setToolTipText("Expand marked area entered this size to right");
   toRightButton.setActionCommand("AreaWin");
   // toRightButton has no text of its own, so this label acts as its caption and copies its
   // tooltip and colour.
   rightLabel.setToolTipText(toRightButton.getToolTipText());
   rightLabel.setForeground(toRightButton.getForeground());
   expandPanel.add(toRightButton);

   leftButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
   getContentPane().add(leftButtonPanel);

   leftStartButton.setText("|<");
   leftStartButton.setToolTipText("Expand left end to begin");
   leftStartButton.setActionCommand("AreaWin");
   leftButtonPanel.add(leftStartButton);

   leftDecButton.setText("<");
   leftDecButton.setToolTipText("Expand left end one sample left");
   leftDecButton.setActionCommand("AreaWin");
   leftButtonPanel.add(leftDecButton);

   leftIncButton.setText(">");
   leftIncButton.setToolTipText("Expand right end one sample right");
   leftIncButton.setActionCommand("AreaWin");
   leftButtonPanel.add(leftIncButton);

   rightButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 1));
   getContentPane().add(rightButtonPanel);

   rightDecButton.setText("<");
   rightDecButton.setToolTipText("Expand right end one step left");
   rightDecButton.setActionCommand("AreaWin");
   rightButtonPanel.add(rightDecButton);

   rightIncButton.setText(">");
   rightIncButton.setToolTipText("Expand right end one sample right");
   rightIncButton.setActionCommand("AreaWin");
   rightButtonPanel.add(rightIncButton);

   rightEndButton.setText(">|");
   rightEndButton.setToolTipText("Expand right end to end");
   rightEndButton.setActionCommand("AreaWin");
   rightButtonPanel.add(rightEndButton);

   // Add listeners for this window
   windowHandler = new WindowCloseHandler(this); 
   // With DO_NOTHING_ON_CLOSE set, this handler is the only way the window's close button takes
   // effect, by calling close().
   this.addWindowListener(windowHandler);

   focusHandler = new FocusHandler(); 

   // Because the controls are static, each new dialog adds the shared handler to them again;
   // close() must remove it, or a later open() would register it twice and fire each action twice.
   startField.addActionListener(MainFrame.instance.actionHandler);
   endField.addActionListener(MainFrame.instance.actionHandler);
   lengthField.addActionListener(MainFrame.instance.actionHandler);

   startField.addFocusListener(focusHandler);
   endField.addFocusListener(focusHandler);
   lengthField.addFocusListener(focusHandler);

   toRightButton.addActionListener(MainFrame.instance.actionHandler);
   toLeftButton.addActionListener(MainFrame.instance.actionHandler);

   leftStartButton.addActionListener(MainFrame.instance.actionHandler);
   leftDecButton.addActionListener(MainFrame.instance.actionHandler);
   leftIncButton.addActionListener(MainFrame.instance.actionHandler);

   rightDecButton.addActionListener(MainFrame.instance.actionHandler);
   rightIncButton.addActionListener(MainFrame.instance.actionHandler);
   rightEndButton.addActionListener(MainFrame.instance.actionHandler);

}

//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////

public static void open ()

{

   // A new dialog is built on each call; setLocation comes before pack and setVisible so it first
   // appears at the remembered spot.
   instance = new AreaDialog(MainFrame.instance);
   instance.setLocation(lastX, lastY);
   instance.pack();
   instance.setVisible(true);

   // Keeps the main frame's menu item checked while the dialog is open.
   MainFrame.instance.areaWindowItem.setSelected(true);

   MainFrame.refreshView();

}

//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////

public static void close ()

{

   if (instance == null)
      return;

   // The position is read before dispose so the next open() can restore it.
   lastX = instance.getBounds().x;
   lastY = instance.getBounds().y;
   instance.dispose();

   MainFrame.instance.areaWindowItem.setSelected(false);

   // Every listener the constructor added is removed here, in matching pairs.
   instance.removeWindowListener(instance.windowHandler);

   startField.removeActionListener(MainFrame.instance.actionHandler);
   endField.removeActionListener(MainFrame.instance.actionHandler);
   lengthField.removeActionListener(MainFrame.instance.actionHandler);

   startField.removeFocusListener(instance.focusHandler);
   endField.removeFocusListener(instance.focusHandler);
   lengthField.removeFocusListener(instance.focusHandler);

   toLeftButton.removeActionListener(MainFrame.instance.actionHandler);
   toRightButton.removeActionListener(MainFrame.instance.actionHandler);

   leftStartButton.removeActionListener(MainFrame.instance.actionHandler);
   leftDecButton.removeActionListener(MainFrame.instance.actionHandler);
   leftIncButton.removeActionListener(MainFrame.instance.actionHandler);

   rightDecButton.removeActionListener(MainFrame.instance.actionHandler);
   rightIncButton.removeActionListener(MainFrame.instance.actionHandler);
   rightEndButton.removeActionListener(MainFrame.instance.actionHandler);

}

//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////

public static void setControlsEnabled (boolean enable)

{

   if (instance == null)
      return;

   // The flag is recorded only once a dialog exists, because the early return above skips it
   // otherwise.
   enabled = enable;

   startField.setEnabled(enable);
   endField.setEnabled(enable);
   lengthField.setEnabled(enable);

   toRightButton.setEnabled(enable);
   toLeftButton.setEnabled(enable);
   rightLabel.setEnabled(enable);

   leftStartButton.setEnabled(enable);
   leftDecButton.setEnabled(enable);
   leftIncButton.setEnabled(enable);

   rightEndButton.setEnabled(enable);
   rightIncButton.setEnabled(enable);
   rightDecButton.setEnabled(enable);

}

//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////

public static void updateFields ()

{

   double low, high;

   // The marked ends may be in either order, so the smaller becomes low. For example startPos 500
   // and endPos 200 give low 200, high 500 and a length of 300 raw units, each truncated to int
   // before formatting.
   if (MainFrame.waveformView.startPos <= MainFrame.waveformView.endPos)
      {
      low = MainFrame.waveformView.startPos;
      high = MainFrame.waveformView.endPos;
      }
   else
      {
      low = MainFrame.waveformView.endPos;
      high = MainFrame.waveformView.startPos;
      }

   // A negative end, or disabled controls, shows "0" in all three fields rather than a position.
   if (enabled && low >= 0 && high >= 0)
      {
      startField.setText(Units.formatDisplayTime((int)low));
      endField.setText(Units.formatDisplayTime((int)high));
      lengthField.setText(Units.formatDisplayTime((int)(high - low)));
      }
   else
      {
      startField.setText("0");
      endField.setText("0");
      lengthField.setText("0");
      }

   if (extendRight)
      {
      toRightButton.setSelected(true);
      toLeftButton.setSelected(false);
      }
   else
      {
      toRightButton.setSelected(false);
      toLeftButton.setSelected(true);
      }

}

//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////

static void applyStart ()

{

   try
      {
      // Entered text is in display units; toRawTime converts it to raw positions. Text that
      // Double.valueOf cannot parse throws NumberFormatException and leaves startPos as it was.
      int newStart = Units.toRawTime(Double.valueOf(startField.getText()));

      if (newStart < 0)
         newStart = 0;
      // Clamps into 0..maxSampleLength: with a maximum of 1000, an entry that converts to 1200
      // becomes 1000.
      if (newStart > MainFrame.maxSampleLength)
         newStart = MainFrame.maxSampleLength;
      MainFrame.waveformView.startPos = newStart;
      }
   catch (NumberFormatException ex)
      {
      // not a number: keep the current start
      }

   // Runs even after bad input, so the field is reset to the current start.
   updateFields();
   MainFrame.waveformView.repaint();

}

//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////

static void applyEnd ()

{

   try
      {
      int newEnd = Units.toRawTime(Double.valueOf(endField.getText()));

      // End may not lie before start: with startPos 1000, an entry converting to 400 becomes 1000.
      // The maximum check comes last, so if startPos exceeds maxSampleLength the end still ends up
      // at the maximum.
      if (newEnd < MainFrame.waveformView.startPos)
         newEnd = (int)MainFrame.waveformView.startPos;
      if (newEnd < 0)
         newEnd = 0;
      if (newEnd > MainFrame.maxSampleLength)
         newEnd = MainFrame.maxSampleLength;
      MainFrame.waveformView.endPos = newEnd;
      }
   catch (NumberFormatException ex)
      {
      // not a number: keep the current end
      }

   updateFields();
   MainFrame.waveformView.repaint();

}

//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////

static void applyLength ()

{

   int newLength = 0;

   try
      {
      // Negative lengths become 0; unparsable text falls back to the current endPos minus
      // startPos.
      newLength = Units.toRawTime(Double.valueOf(lengthField.getText()));

      if (newLength < 0)
         newLength = 0;
      }
   catch (NumberFormatException ex)
      {
      // not a number: keep the current length
      newLength = (int)(MainFrame.waveformView.endPos - MainFrame.waveformView.startPos);
      }


   // With startPos 100, endPos 300 and a length of 150, extending right gives endPos 250, while
   // extending left gives startPos 150.
   if (extendRight)
      MainFrame.waveformView.endPos = MainFrame.waveformView.startPos + newLength;
   else
      MainFrame.waveformView.startPos = MainFrame.waveformView.endPos - newLength;

   // updateFields writes the new positions into the fields first, so applyStart and applyEnd then
   // parse that text back and clamp start and end into range.
   updateFields();
   applyStart();
   applyEnd();

}

//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////

public static void handleAction (Object object)

{

   // The two radio buttons only switch the direction of later length edits; they do not move
   // either end.
   if (object == toLeftButton)
      extendRight = false;
   else if (object == toRightButton)
      extendRight = true;
   else if (object == startField)
      applyStart();
   else if (object == endField)
      applyEnd();
   else if (object == lengthField)
      applyLength();

   else if (object == leftStartButton)
      MainFrame.waveformView.startPos = 0.0;
   else if (object == rightEndButton)
      MainFrame.waveformView.endPos = MainFrame.maxSampleLength;

   else if (object == leftDecButton)
      {
      // Each step button moves one end by one raw unit and does nothing at 0 or maxSampleLength,
      // so a step never leaves that range.
      if (MainFrame.waveformView.startPos > 0)
         --MainFrame.waveformView.startPos;
      }
   else if (object == rightDecButton)
      {
      if (MainFrame.waveformView.endPos > 0)
         --MainFrame.waveformView.endPos;
      }
   else if (object == leftIncButton)
      {
      if (MainFrame.waveformView.startPos < MainFrame.maxSampleLength)
         ++MainFrame.waveformView.startPos;
      }
   else if (object == rightIncButton)
      {
      if (MainFrame.waveformView.endPos < MainFrame.maxSampleLength)
         ++MainFrame.waveformView.endPos;
      }

   // Runs for every source, including ones that changed nothing, so the fields always reflect the
   // current positions.
   updateFields();
   MainFrame.waveformView.repaint();

}

//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////

class FocusHandler extends FocusAdapter

{

/**
 * Leaving a field applies its text exactly as pressing Enter would, so an edit is not lost when
 * the user clicks elsewhere.
 */
public void focusLost (FocusEvent e)

{

   Object source = e.getSource();

   if (source == startField)
      applyStart();
   else if (source == endField)
      applyEnd();
   else if (source == lengthField)
      applyLength();

}
}

//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////

static class WindowCloseHandler extends WindowAdapter

{

   private final AreaDialog dialog;
   WindowCloseHandler (AreaDialog dialog) {this.dialog = dialog;}   // constructor

   /**
    * The source check ensures only this handler's own dialog triggers close(), which then removes
    * this listener.
    */
   public void windowClosing (WindowEvent e) {if (e.getSource() == dialog) AreaDialog.close();}

}

//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////

}
