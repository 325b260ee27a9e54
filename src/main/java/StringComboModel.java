/*
 * Combo box model that keeps the selection as a String; each change fires a contents-changed event
 * with index range -1 to -1.
 */
import java.io.Serializable;

import javax.swing.ComboBoxModel;

public class StringComboModel extends ListModelBase implements Serializable, ComboBoxModel
{
	protected String selectedValue;

	public void setSelectedItem(Object anObject)
	{
		// A non-String argument throws ClassCastException; null clears the selection.
		selectedValue = (String)anObject;
		fireContentsChanged(this, -1, -1);
	}

	public Object getSelectedItem()
	{
		return selectedValue;
	}
}
