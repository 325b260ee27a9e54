/*
 * Shows a side panel listing named areas, each a start and an end position kept in a LinkedNode of
 * the chain that begins at MainFrame.instance.areaListHead.next. The list model mirrors that chain by
 * position, so list index n refers to the node reached by following next n times from head, and
 * every add or delete updates both. open creates the panel and fills the model from the chain.
 * handleButton performs add, delete and clear, and a double-click on an entry copies its range
 * into the waveform selection. updateButtonStates enables each control only when its action has
 * something to work on.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class LayerRefresher extends JPanel {

	public static LayerRefresher instance;
	public static int defaultWidth = 590;
	public static int defaultHeight = 440;

	SelectionListener selectionHandler = new SelectionListener();
	ListClickListener clickHandler = new ListClickListener();
	JList list = new JList();
	JPanel buttonPanel = new JPanel();
	JButton addButton = new JButton();
	JButton deleteButton = new JButton();
	JButton clearButton = new JButton();

	ListModelBase model = new ListModelBase();
	JScrollPane scrollPane = new JScrollPane();
	WindowCloseListener windowHandler;

	public LayerRefresher() {
		// Build controls
		this.setLayout(new BorderLayout());
		// The maximum and preferred sizes hold the panel at 120 pixels wide.
		this.setMaximumSize(new Dimension(120, 1024));
		this.setPreferredSize(new Dimension(120, 1024));
		list.setModel(model);
		model.clear();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.add("Center", scrollPane);
		scrollPane.setHorizontalScrollBarPolicy(
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
		);
		scrollPane.setVerticalScrollBarPolicy(
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
		);
		list.setToolTipText("Area List");
		scrollPane.getViewport().add(list);
		buttonPanel.setLayout(new BorderLayout(0, 2));
		this.add("South", buttonPanel);
		addButton.setText("Add");
		// All three buttons share one action command and report to MainFrame's handler, so
		// handleButton tells them apart by their source object.
		addButton.setActionCommand("AreaList");
		addButton.setToolTipText("Add marked area to list");
		buttonPanel.add("West", addButton);
		deleteButton.setText("Del");
		deleteButton.setActionCommand("AreaList");
		deleteButton.setToolTipText("Remove marked entry from list");
		buttonPanel.add("East", deleteButton);
		clearButton.setText("Clear");
		clearButton.setActionCommand("AreaList");
		clearButton.setToolTipText("Remove ALL entries from list");
		buttonPanel.add("South", clearButton);
		
		// Add listeners
		addButton.addActionListener(MainFrame.instance.actionHandler);
		deleteButton.addActionListener(MainFrame.instance.actionHandler);
		clearButton.addActionListener(MainFrame.instance.actionHandler);
		list.addListSelectionListener(selectionHandler);
		list.addMouseListener(clickHandler);
	}
		
	public static void open() {
		// Initialize panel
		instance = new LayerRefresher();
		MainFrame.instance.getContentPane().add("East", instance);
		// validate makes the frame lay out again with the new panel on its east edge.
		MainFrame.instance.validate();
		
		// Link menu item, load regions
		MainFrame.instance.areaListItem.setSelected(true);
		// rebuildModel returns early while instance is null, so it has to run after the assignment
		// above.
		rebuildModel();

		// Update view
		MainFrame.refreshView();
	}

	public static void clearList() {
		if (instance != null) {
			instance.model.clear();
		}
		// Each remove call returns the node the loop continues with, and the loop ends when it
		// returns null; the chain is emptied even while the panel is closed.
		LinkedNode node = MainFrame.instance.areaListHead.next;
		while (node != null) {
			node = node.remove();
		}
	}

	static void rebuildModel() {
		if (instance == null) return;
		if (instance.model == null) return;
		
		// The model is emptied before the labels are copied, so repeated calls do not duplicate
		// entries.
		instance.model.clear();
		LinkedNode node = MainFrame.instance.areaListHead.next;
		while (node != null) {
			instance.model.add(node.label);
			node = node.next;
		}
	}

	public static void close() {
		if (instance == null) return;
		MainFrame.instance.areaListItem.setSelected(false);
		MainFrame.instance.getContentPane().remove(instance);
		MainFrame.instance.validate();
		instance.addButton.removeActionListener(MainFrame.instance.actionHandler);
		instance.deleteButton.removeActionListener(MainFrame.instance.actionHandler);
		instance.clearButton.removeActionListener(MainFrame.instance.actionHandler);
		instance.list.removeListSelectionListener(instance.selectionHandler);
	}
	
	public static void handleButton(Object source) {
		if (source == instance.addButton) {
			// showInputDialog returns null when the user cancels, which the check below relies on.
			String result = (String) JOptionPane.showInputDialog(
				MainFrame.instance, "Please enter a name for the new entry!", 
				"AudioCutter Cinema Mark I", JOptionPane.QUESTION_MESSAGE, 
				null, null, "New Area"
			);
			
			// Add new region if user hasnt canceled operation
			if (result != null) {
				LinkedNode node = new LinkedNode();
				// The range is cast to int. The node is linked after the current last node and its
				// label appended to the model, so both stay aligned by index.
				node.startValue = (int)MainFrame.waveformView.startPos;
				node.endValue = (int)MainFrame.waveformView.endPos;
				node.label = result;
				node.prev = MainFrame.instance.areaListHead.last();
				MainFrame.instance.areaListHead.last().next = node;
				instance.model.add(result);
			}
		} else if (source == instance.deleteButton) {
			// Delete selected item
			int index = instance.list.getSelectedIndex();
			instance.model.removeAt(index);
			LinkedNode node = MainFrame.instance.areaListHead.next;
			while ((node != null) && (index > 0)) {
				node = node.next;
				index--;
			}
			if (node != null) node.remove();
		} else if (source == instance.clearButton) {
			// Confirmation dialog
			int result = JOptionPane.showConfirmDialog(
				MainFrame.instance, 
				"Dhis operation removes all area entries!\n" + 
				"Do you really want to continue?",
				"AudioCutter Cinema Mark I", JOptionPane.YES_NO_OPTION, 
				JOptionPane.QUESTION_MESSAGE
			);
			// Only a YES answer clears the model and the chain through clearList.
			if (result == JOptionPane.YES_OPTION) {
				clearList();
			}
		}
		// The states are recomputed after every action; after a clear, for example, the empty
		// model disables Clear.
		updateButtonStates();
	}

	public static void updateButtonStates() {
		if (instance == null) return;
		
		// List can be activated if one track entity exists
		if (MainFrame.trackCount > 0) instance.list.setEnabled(true);
		else instance.list.setEnabled(false);

		// Add button needs at least a range selection
		if (MainFrame.waveformView.startPos >= 0 && MainFrame.waveformView.endPos >= 0) {
			instance.addButton.setEnabled(true);
		} else {
			instance.addButton.setEnabled(false);
		}
	
		// If no region is selected, the delete button is out of service too
		if (instance.list.getSelectedIndex() <= -1) {
			instance.deleteButton.setEnabled(false);
		} else {
			instance.deleteButton.setEnabled(true);
		}

		// Clear button needs an item to delete
		if (instance.model.getSize() <= 0) {
			instance.clearButton.setEnabled(false);
		} else {
			instance.clearButton.setEnabled(true);
		}
	}
	
	class ListClickListener extends MouseAdapter {
		
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				// This uses the same positional walk as delete, so index 0 is head itself.
				int index = instance.list.getSelectedIndex();
				LinkedNode node = MainFrame.instance.areaListHead.next;
				while ((node != null) && (index > 0)) {
					node = node.next;
					index--;
				}
				if (node != null) {
					MainFrame.waveformView.startPos = node.startValue;
					MainFrame.waveformView.endPos = node.endValue;
					MainFrame.refreshView();
				}
			}
		}
	}

	class SelectionListener implements ListSelectionListener {
		
		public void valueChanged(ListSelectionEvent e) {
			// A change of selection can enable or disable Del, so the button states are
			// recomputed.
			if (e.getSource() == instance.list) updateButtonStates();
		}
	}

	class WindowCloseListener extends WindowAdapter {
		
		public void windowClosing(WindowEvent e) {
			if (e.getSource() == instance) close();
		}
	}
}
