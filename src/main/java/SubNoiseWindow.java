/*
 * Runs a preset dialog for a subnoise effect, holding six ints: lower and upper crossover in Hz,
 * amplitude in percent, two range bar positions and an envelope flag. openWindow creates the
 * frame, builds an instance whose constructor registers listeners on shared static components,
 * loads preset 0 and shows the dialog. Slider, field and preset list events write into values and
 * call refresh, which orders the frequencies, syncs the controls and copies the range bar and
 * envelope state back into values. Preview renders only when settings changed. close unregisters
 * everything and, on OK, saves preset 0 and applies the effect.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SubNoiseWindow {
    static final String TITLE = "SubNoise Creator";

    /**
     * Holds the handlers that close later unregisters, so it must be the instance whose
     * constructor registered them.
     */
    static SubNoiseWindow instance;
    static MarkerDialog frame;
    static String presetFile;
    /**
     * Replaced by the array that the preset reader returns, so code should read the field each
     * time rather than keep a copy.
     */
    static int[] values = new int[6];
    static JPanel amplitudePanel;
    static JPanel lowerPanel;
    static JPanel upperPanel;
    /**
     * The components are static and outlive each dialog, so close has to remove every listener it
     * added. Otherwise the next openWindow would attach a second set and each event would be
     * handled twice.
     */
    static JSlider amplitudeSlider = new JSlider();
    static JSlider lowerSlider = new JSlider();
    static JSlider upperSlider = new JSlider();
    static JTextField amplitudeField = new JTextField();
    static JTextField lowerField = new JTextField();
    static JTextField upperField = new JTextField();

    ActionHandler actionHandler = new ActionHandler();
    SliderHandler sliderHandler = new SliderHandler();
    MouseHandler mouseHandler = new MouseHandler();
    FocusHandler focusHandler = new FocusHandler();
    WindowHandler windowHandler = new WindowHandler();

    /**
     * Needs frame to be set already, because it registers on frame.presetList and on frame itself.
     */
    public SubNoiseWindow() {
        presetFile = MarkerDialog.getPresetFile(3);
        MarkerDialog.loadPresets(values, presetFile);
        lowerPanel = MarkerDialog.addPanel(new JPanel());
        lowerSlider.setPaintTicks(true);
        lowerSlider.setMinorTickSpacing(25);
        lowerSlider.setMinimum(1);
        lowerSlider.setMaximum(250);
        lowerPanel.add(lowerSlider);
        lowerField.setHorizontalAlignment(SwingConstants.RIGHT);
        lowerField.setColumns(6);
        lowerPanel.add(lowerField);
        lowerPanel.add(new JLabel("Hz lower crossover frequency"));

        upperPanel = MarkerDialog.addPanel(new JPanel());
        upperSlider.setPaintTicks(true);
        upperSlider.setMinorTickSpacing(25);
        upperSlider.setMinimum(1);
        upperSlider.setMaximum(250);
        upperPanel.add(upperSlider);
        upperField.setHorizontalAlignment(SwingConstants.RIGHT);
        upperField.setColumns(6);
        upperPanel.add(upperField);
        upperPanel.add(new JLabel("Hz upper crossover frequency"));

        amplitudePanel = MarkerDialog.addPanel(new JPanel());
        amplitudeSlider.setPaintTicks(true);
        amplitudeSlider.setMinorTickSpacing(50);
        amplitudeSlider.setMinimum(1);
        amplitudeSlider.setMaximum(500);
        amplitudePanel.add(amplitudeSlider);
        amplitudeField.setHorizontalAlignment(SwingConstants.RIGHT);
        amplitudeField.setColumns(6);
        amplitudePanel.add(amplitudeField);
        amplitudePanel.add(new JLabel("% amplitude"));

        MarkerDialog.previewButton.addActionListener(actionHandler);
        MarkerDialog.okButton.addActionListener(actionHandler);
        MarkerDialog.cancelButton.addActionListener(actionHandler);
        MarkerDialog.addButton.addActionListener(actionHandler);
        MarkerDialog.deleteButton.addActionListener(actionHandler);
        amplitudeField.addActionListener(actionHandler);
        amplitudeField.addFocusListener(focusHandler);
        upperField.addActionListener(actionHandler);
        upperField.addFocusListener(focusHandler);
        lowerField.addActionListener(actionHandler);
        lowerField.addFocusListener(focusHandler);
        frame.presetList.addMouseListener(mouseHandler);
        amplitudeSlider.addChangeListener(sliderHandler);
        lowerSlider.addChangeListener(sliderHandler);
        upperSlider.addChangeListener(sliderHandler);
        frame.addWindowListener(windowHandler);
    }

    /**
     * Sets the modified flag so that the next preview builds a new render. Swapping keeps lower at
     * or below upper: 40 and 10 become 10 and 40. setValue can fire slider change events that call
     * refresh again, but the nested call finds the values already in place, so it ends.
     */
    static void refresh() {
        MarkerDialog.modified = true;
        if (values[0] > values[1]) {
            int i = values[0];
            values[0] = values[1];
            values[1] = i;
        }
        lowerSlider.setValue(values[0]);
        lowerField.setText(String.valueOf(values[0]));
        upperSlider.setValue(values[1]);
        upperField.setText(String.valueOf(values[1]));
        amplitudeSlider.setValue(values[2]);
        amplitudeField.setText(String.valueOf(values[2]));
        // values 3, 4 and 5 follow the range bar and the envelope setting.
        values[3] = RangeBar.lowValue;
        values[4] = RangeBar.highValue;
        if (MarkerDialog.envelopeEnabled) {
            values[5] = 1;
        } else {
            values[5] = 0;
        }
        MarkerDialog.applyState(values[3], values[4], values[5]);
    }

    /**
     * Create and display the SubNoise Creator window with the stored settings.
     */
    public static void openWindow() {
        // The frame must exist before the constructor runs, because the constructor registers
        // listeners on it.
        frame = new MarkerDialog(TITLE, 3);
        instance = new SubNoiseWindow();
        // The defaults apply only when no stored preset 0 replaces them. close writes the last
        // accepted settings to slot 0.
        values[0] = 10; // lower slider value (Hz);
        values[1] = 40; // upper slider value (Hz);
        values[2] = 20; // amplitude slider value (%);
        values[3] = 25000; // range bar low position;
        values[4] = 60000; // range bar high position;
        values[5] = 0; // amplitude shaping not used;
        values = MarkerDialog.readOrInitFile(0, values, presetFile);
        // Pushes the loaded bar positions out before refresh runs. Otherwise refresh would copy
        // the old RangeBar values over the ones just read.
        MarkerDialog.applyState(values[3], values[4], values[5]);
        refresh();
        frame.setVisible(true);
    }

    /**
     * Close the window. OK argument is <u>true</u> to store the settings and
     * apply the effect, <u>false</u> to close without applying.
     */
    static void close(boolean OK) {
        // keep the range bar and envelope state, then remove the waveform.
        values[3] = RangeBar.lowValue;
        values[4] = RangeBar.highValue;
        if (MarkerDialog.envelopeEnabled) {
            values[5] = 1;
        } else {
            values[5] = 0;
        }
        MarkerDialog.removeWaveform();
        // remove listeners and interface components.
        amplitudeSlider.removeChangeListener(instance.sliderHandler);
        lowerSlider.removeChangeListener(instance.sliderHandler);
        upperSlider.removeChangeListener(instance.sliderHandler);
        amplitudeField.removeActionListener(instance.actionHandler);
        amplitudeField.removeFocusListener(instance.focusHandler);
        upperField.removeActionListener(instance.actionHandler);
        upperField.removeFocusListener(instance.focusHandler);
        lowerField.removeActionListener(instance.actionHandler);
        lowerField.removeFocusListener(instance.focusHandler);
        MarkerDialog.addButton.removeActionListener(instance.actionHandler);
        MarkerDialog.deleteButton.removeActionListener(instance.actionHandler);
        MarkerDialog.previewButton.removeActionListener(instance.actionHandler);
        MarkerDialog.okButton.removeActionListener(instance.actionHandler);
        MarkerDialog.cancelButton.removeActionListener(instance.actionHandler);
        // All three panels go through the call that saves their bounds before the west panel is
        // cleared.
        MarkerDialog.removePanelAndSaveBounds(lowerPanel, frame);
        MarkerDialog.removePanelAndSaveBounds(upperPanel, frame);
        MarkerDialog.removePanelAndSaveBounds(amplitudePanel, frame);
        frame.westPanel.removeAll();
        frame.presetList.removeMouseListener(instance.mouseHandler);
        frame.removeWindowListener(instance.windowHandler);
        frame.dispose();
        MainFrame.instance.repaint();
        // Only on OK are the settings written to slot 0 and the effect applied. A second effect
        // then runs on every track, and the view is refreshed.
        if (OK) {
            UndoRedo.setEditName(TITLE);
            MarkerDialog.insertPreset(0, values, "", presetFile);
            CoreLink.applyEffect(402653194, values, false);
            CoreLink.applyEffectToAllTracks(268435459, true);
            MainFrame.refreshView();
        }
    }

    /**
     * Preview the current effect parameters.
     */
    public void apply() {
        // Buttons stay off while the preview is built and played, so a second click cannot start a
        // render that overlaps the first.
        MarkerDialog.setButtonsEnabled(false);
        // Starts at success, so unchanged settings replay the existing preview without a new
        // render. modified clears only after a render succeeds, so a failed render is tried again
        // on the next preview.
        int errCode = 1;
        MarkerDialog.storeEnvelope(values);
        if (MarkerDialog.modified) {
            errCode = CoreLink.generatePreview(402653194, values);
        }
        if (errCode == 1) {
            CoreLink.playPreview();
            MarkerDialog.modified = false;
        }
        MarkerDialog.setButtonsEnabled(true);
    }

    /**
     * Accept text box input for the lower subnoise crossover frequency (Hz).
     */
    public static void commitLowerField() {
        try {
            // Text that does not parse as a whole number, such as 12.5 or an empty field, leaves
            // the old value. The clamps below keep it within the slider range: 300 becomes 250 and
            // 0 becomes 1. refresh then writes the clamped value back into the field.
            values[0] = Integer.valueOf(lowerField.getText());
        } catch (NumberFormatException ex) {
            // leave the existing setting intact.
        }
        if (values[0] > lowerSlider.getMaximum()) {
            values[0] = lowerSlider.getMaximum();
        }
        if (values[0] < lowerSlider.getMinimum()) {
            values[0] = lowerSlider.getMinimum();
        }
        refresh();
    }

    /**
     * Accept text box input for the upper subnoise crossover frequency (Hz).
     */
    public static void commitUpperField() {
        try {
            // If the new upper value falls below the lower one, refresh swaps the two, so the
            // typed value can end up on the lower control.
            values[1] = Integer.valueOf(upperField.getText());
        } catch (NumberFormatException ex) {
            // leave the existing setting intact.
        }
        if (values[1] > upperSlider.getMaximum()) {
            values[1] = upperSlider.getMaximum();
        }
        if (values[1] < upperSlider.getMinimum()) {
            values[1] = upperSlider.getMinimum();
        }
        refresh();
    }

    /**
     * Accept text box input for the SubNoise amplitude (%).
     */
    public static void commitAmplitudeField() {
        try {
            // Clamped to 1 to 500 percent, the amplitude slider's range.
            values[2] = Integer.valueOf(amplitudeField.getText());
        } catch (NumberFormatException ex) {
            // leave the existing setting intact.
        }
        if (values[2] > amplitudeSlider.getMaximum()) {
            values[2] = amplitudeSlider.getMaximum();
        }
        if (values[2] < amplitudeSlider.getMinimum()) {
            values[2] = amplitudeSlider.getMinimum();
        }
        refresh();
    }

    /* 
     Inner classes handle each event type. They manage the interactive
     components in this window and their mouse, keyboard and slider actions.
     */

    class WindowHandler extends WindowAdapter {

        /**
         * Closing the window by its frame control acts the same as Cancel.
         */
        public void windowClosing(WindowEvent e) {
            if (e.getSource() == frame) {
                close(false);
            }
        }
    }

    /**
     * Store slider input. A display refresh occurs in real time as each
     * slider control is manipulated.
     */
    class SliderHandler implements ChangeListener {

        public void stateChanged(ChangeEvent e) {
            Object source = e.getSource();

            // Each slider writes only its own slot. refresh then handles ordering, so dragging
            // lower past upper swaps the two values.
            if (source == lowerSlider) {
                values[0] = lowerSlider.getValue();
                refresh();
            } else if (source == upperSlider) {
                values[1] = upperSlider.getValue();
                refresh();
            } else if (source == amplitudeSlider) {
                values[2] = amplitudeSlider.getValue();
                refresh();
            }
        }
    }

    /**
     * Take actions ranging from previewing and applying the current effect
     * parameters to saving and deleting presets.
     */
    class ActionHandler implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();

            if (source == MarkerDialog.previewButton) {
                apply();
            } else if (source == MarkerDialog.okButton) {
                close(true);
            } else if (source == MarkerDialog.cancelButton) {
                close(false);
            } else if (source == MarkerDialog.addButton) {
                // Add saves the current values as a new preset. Delete passes the selected list
                // index on to removeEntry.
                MarkerDialog.savePreset(values, presetFile);
            } else if (source == MarkerDialog.deleteButton) {
                MarkerDialog.removeEntry(frame.presetList.getSelectedIndex(),
                        values, presetFile);
            } else if (source == lowerField) {
                commitLowerField();
            } else if (source == upperField) {
                commitUpperField();
            } else if (source == amplitudeField) {
                commitAmplitudeField();
            }
        }
    }

    class FocusHandler extends FocusAdapter {

        /**
         * Commits the field when it loses focus, so a value typed without pressing Enter is still
         * applied.
         */
        public void focusLost(FocusEvent e) {
            Object source = e.getSource();

            if (source == lowerField) {
                commitLowerField();
            } else if (source == upperField) {
                commitUpperField();
            } else if (source == amplitudeField) {
                commitAmplitudeField();
            }
        }
    }

    class MouseHandler extends MouseAdapter {

        /**
         * Read the preset parameters selected by the double clicked list item
         * and refresh the GUI components to show the values loaded.
         */
        public void mouseClicked(MouseEvent e) {
            // Only a double click on the preset list loads a preset. A single click just selects
            // the entry.
            if ((e.getSource() == frame.presetList) && (e.getClickCount() == 2)) {
                int presetSelected = frame.presetList.getSelectedIndex();
                // getSelectedIndex returns -1 when nothing is selected, so the load is skipped.
                if (presetSelected >= 0) {
                    values = MarkerDialog.readOrInitFile(presetSelected,
                            values, presetFile);
                    // As in openWindow, the loaded bar positions are applied before refresh so
                    // they are not overwritten by the old ones.
                    MarkerDialog.applyState(values[3], values[4], values[5]);
                    refresh();
                }
            }
        }
    }
}
