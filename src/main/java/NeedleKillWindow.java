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

/**
 * Kill Needles dialog box. Use {@code openWindow()} to display the dialog.
 */
public class NeedleKillWindow {
    static final String TITLE = "Kill Needles";

    static NeedleKillWindow instance;
    static PresetDialog frame;
    static String presetFile;
    static int[] values = new int[1];
    static JPanel panel;
    static JSlider slider = new JSlider();
    static JTextField field = new JTextField();

    boolean dirty;

    ActionHandler actionHandler = new ActionHandler();
    SliderHandler sliderHandler = new SliderHandler();
    MouseHandler mouseHandler = new MouseHandler();
    FocusHandler focusHandler = new FocusHandler();
    WindowHandler windowHandler = new WindowHandler();

    public NeedleKillWindow() {
        dirty = true;
        presetFile = PresetDialog.getPresetFile(2);
        PresetDialog.loadPresets(values, presetFile);
        panel = PresetDialog.addSettingsPanel(new JPanel());
        slider.setPaintTicks(true);
        slider.setMinorTickSpacing(200000);
        slider.setMinimum(6000000);
        slider.setMaximum(8388608);
        panel.add(slider);
        field.setHorizontalAlignment(SwingConstants.RIGHT);
        field.setColumns(6);
        panel.add(field);
        panel.add(new JLabel(Units.getLevelUnit() + " threshold"));
        PresetDialog.previewButton.addActionListener(actionHandler);
        PresetDialog.okButton.addActionListener(actionHandler);
        PresetDialog.cancelButton.addActionListener(actionHandler);
        field.addActionListener(actionHandler);
        field.addFocusListener(focusHandler);
        frame.presetList.addMouseListener(mouseHandler);
        slider.addChangeListener(sliderHandler);
        frame.addWindowListener(windowHandler);
    }

    static void refresh() {
        slider.setValue(values[0]);
        field.setText(Units.formatLevel(values[0]));
    }

    /**
     * Create and display the Kill Needles window with the stored settings.
     */
    public static void openWindow() {
        frame = new PresetDialog(TITLE, 1);
        instance = new NeedleKillWindow();
        values[0] = 7500000;
        values = PresetDialog.loadPreset(0, values, presetFile);
        refresh();
        frame.setVisible(true);
    }

    /**
     * Close the window. OK argument is <u>true</u> to store the settings and
     * apply the effect, <u>false</u> to close without applying.
     */
    static void close(boolean OK) {
        // remove listeners and interface components.
        slider.removeChangeListener(instance.sliderHandler);
        field.removeActionListener(instance.actionHandler);
        field.removeFocusListener(instance.focusHandler);
        PresetDialog.previewButton.removeActionListener(instance.actionHandler);
        PresetDialog.okButton.removeActionListener(instance.actionHandler);
        PresetDialog.cancelButton.removeActionListener(instance.actionHandler);
        PresetDialog.removeSettingsPanel(panel, frame);
        PresetDialog.listPanel.removeAll();
        frame.presetList.removeMouseListener(instance.mouseHandler);
        frame.removeWindowListener(instance.windowHandler);
        frame.dispose();
        MainFrame.instance.repaint();
        if (OK) {
            UndoRedo.setEditName(TITLE);
            PresetDialog.writePreset(0, values, "", presetFile);
            CoreLink.applyEffect(402653186, values, true);
        }
    }

    /**
     * Preview the current effect parameters.
     */
    public void apply() {
        PresetDialog.setButtonsEnabled(false);
        int errCode = 1;
        if (dirty) {
            errCode = CoreLink.generatePreview(402653186, values);
        }
        if (errCode == 1) {
            CoreLink.playPreview();
            dirty = false;
        }
        PresetDialog.setButtonsEnabled(true);
    }

    /**
     * Accept text box input for the needle kill threshold level.
     */
    public static void commitField() {
        try {
            values[0] = Units.toRawLevel(Double.valueOf(field.getText()));
        } catch (NumberFormatException ex) {
            // leave the existing setting intact.
        }
        if (values[0] > slider.getMaximum()) {
            values[0] = slider.getMaximum();
        }
        if (values[0] < slider.getMinimum()) {
            values[0] = slider.getMinimum();
        }
        refresh();
        instance.dirty = true;
    }

    /* 
     Inner classes handle each event type. They manage the interactive
     components in this window and their mouse, keyboard and slider actions.
     */

    class WindowHandler extends WindowAdapter {

        public void windowClosing(WindowEvent e) {
            if (e.getSource() == frame) {
                close(false);
            }
        }
    }

    /**
     * Store slider input. A display refresh occurs in real time as the
     * slider control is manipulated.
     */
    class SliderHandler implements ChangeListener {

        public void stateChanged(ChangeEvent e) {
            if (e.getSource() == slider) {
                values[0] = slider.getValue();
                refresh();
                dirty = true;
            }
        }
    }

    /**
     * Take actions ranging from previewing to applying or discarding the
     * current effect parameters.
     */
    class ActionHandler implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();

            if (source == PresetDialog.previewButton) {
                apply();
            } else if (source == PresetDialog.okButton) {
                close(true);
            } else if (source == PresetDialog.cancelButton) {
                close(false);
            } else if (source == field) {
                commitField();
            }
        }
    }

    class FocusHandler extends FocusAdapter {

        public void focusLost(FocusEvent e) {
            if (e.getSource() == field) {
                commitField();
            }
        }
    }

    class MouseHandler extends MouseAdapter {

        /**
         * Read the preset parameters selected by the double clicked list item
         * and refresh the GUI components to show the values loaded.
         */
        public void mouseClicked(MouseEvent e) {
            if ((e.getSource() == frame.presetList) && (e.getClickCount() == 2)) {
                int presetSelected = frame.presetList.getSelectedIndex();
                if (presetSelected >= 0) {
                    values = PresetDialog.loadPreset(presetSelected, values, presetFile);
                    refresh();
                }
            }
        }
    }
}
