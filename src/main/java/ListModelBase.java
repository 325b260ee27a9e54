/*
 * Keeps list items in a Vector behind the Swing ListModel interface, and offers Vector-like
 * methods for reading and changing them. Every mutator changes items first and then fires an
 * added, removed or changed event for the inclusive index range it touched, so attached lists
 * update. Read methods delegate straight to the Vector. toArray and getStringArray build a String
 * array, so they expect every item to be a String or null.
 */
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractListModel;

public class ListModelBase extends AbstractListModel implements Serializable {
    /**
     * Storage for the elements in the list.  Subclasses may directly
     * modify and access this field.
     */
    protected Vector items = new Vector();


    /**
     * Returns all the items in the model.
     * @return an array of Strings, one for each item in the list model
     */
    public String[] getStringArray() {
        // The cast holds because toArray always creates a String[]; an item that is not a String
        // makes copyInto throw ArrayStoreException there.
        return (String[])toArray();
    }

    /**
     * Replaces the items of this list model with the array's items.
     * @param strings an array containing the items
     */
    public void setItems(String[] strings) {
        // This local Vector shadows the field until it is swapped in below, so oldSize still reads
        // the previous list.
        Vector items = new Vector(strings.length);
        for (int i=0; i<strings.length; i++) {
                items.addElement(strings[i]);
        }
        int newSize = items.size();
        int oldSize = this.items.size();
        this.items = items;
        // Events report only the size change: going from 5 items to 3 fires removed for 3..4, and
        // going from 2 to 6 fires added for 2..5. Equal sizes fire neither.
        if (oldSize > newSize) {
            fireIntervalRemoved(this, newSize, oldSize-1);
        }
        else if (oldSize < newSize) {
            fireIntervalAdded(this, oldSize, newSize-1);
        }
        // Sent after the swap with no specific row range, so listeners treat all remaining
        // contents as changed.
        fireContentsChanged(this, -1, -1);
    }

    // implementation of javax.swing.ListModel interface
    /**
     * Returns the number of components in this list.
     * @return  the number of components in this list
     * @see     javax.swing.ListModel#getSize()
     */
    public int getSize() {
        return items.size();
    }

    /**
     * Returns the item at the specified index.
     *
     * @param i the requested index
     * @return the item at <code>index</code>
     * @see     javax.swing.ListModel#getElementAt(int)
     */
    public Object getElementAt(int i) {
        return items.elementAt(i);
    }


    // implementation of java.util.Vector methods
    /**
     * Copies the items in the list model into <code>anArray</code>.
     * It is the caller's responsibility to make sure <code>anArray</code>
     * has enough space for the items.
     */
    public void copyInto(Object anArray[]) {
        // A shorter array makes Vector.copyInto throw an IndexOutOfBoundsException before all
        // items are copied.
        items.copyInto(anArray);
    }

    /**
     * Trims the capacity of this list model to be the list's current size.
     */
    public void trimToSize() {
        // Capacity changes fire no event, because the visible items stay the same.
        items.trimToSize();
    }

    /**
     * Increases the capacity of this list model, if necessary, to hold
     * at least <code>minCapacity</code> items.
     *
     * @param minCapacity the desired minimum capacity
     */
    public void ensureCapacity(int minCapacity) {
        items.ensureCapacity(minCapacity);
    }

    /**
     * Sets the size of this list model.
     * @param newSize the new size of the list
     * @see Vector#setSize
     */
    public void setSize(int newSize) {
        // Growing pads the list with null items and shrinking drops the tail. Going from 4 to 7
        // fires added for 4..6, going from 7 to 4 fires removed for 4..6, and the rows that are
        // kept get no change event.
        int oldSize = items.size();
        items.setSize(newSize);
        if (oldSize > newSize) {
            fireIntervalRemoved(this, newSize, oldSize-1);
        }
        else if (oldSize < newSize) {
            fireIntervalAdded(this, oldSize, newSize-1);
        }
    }

    /**
     * Returns the current capacity of the list.
     * @return  the current capacity of the list
     */
    public int capacity() {
        return items.capacity();
    }

    /**
     * Returns the number of items in this list.
     * @return  the number of elements in this collection
     */
    public int count() {
        // Same result as getSize.
        return items.size();
    }

    /**
     * Tests if this list model has no items.
     *
     * @return  <code>true</code> if this list model has no items;
     *          <code>false</code> otherwise
     */
    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Returns an enumeration of the items in this list.
     * @return an enumeration of this list model
     */
    public Enumeration elements() {
        return items.elements();
    }

    /**
     * Tests whether <code>elem</code> is in this list model.
     * @param elem an item to search for
     * @return <code>true</code> if <code>elem</code> is an item in this
     * list model; <code>false</code> otherwise
     *
     */
    public boolean contains(Object elem) {
        return items.contains(elem);
    }

    /**
     * Returns the lowest index where <code>elem</code> is an item in this list
     * model, or <code>-1</code> if <code>elem</code> is not an item. Searches
     * this list from the beginning.
     * @param elem desired item
     * @return an index of <code>elem</code> in this list model, or
     *      <code>-1</code> if <code>elem</code> is not an item
     */
    public int indexOf(Object elem) {
        return items.indexOf(elem);
    }

    /**
     * Returns the index of this first occurrence of the specified
     * element in this list model, searching forwards from
     * <code>index</code>.
     * @param elem desired item
     * @param index location to start searching from
     * @return an index of <code>elem</code> in this list model, or
     *      <code>-1</code> if <code>elem</code> is not an item
     *      from <code>index</code> on
     */
    public int indexOfFrom(Object elem, int index) {
        // An index past the end returns -1, while a negative index makes Vector throw an
        // IndexOutOfBoundsException.
        return items.indexOf(elem, index);
    }

    /**
     * Returns the highest index where <code>elem</code> is an item in this
     * list model, or <code>-1</code> if <code>elem</code> is not an item.
     * Searches this list from the end.
     * @param elem desired item
     * @return the highest index of the elements in this list model that
     *      is equal to <code>elem</code>, or <code>-1</code>
     *      if <code>elem</code> is not found
     */
    public int lastIndexOf(Object elem) {
        return items.lastIndexOf(elem);
    }

    /**
     * Returns the highest index where <code>elem</code> is an item in this
     * list model, or <code>-1</code> if <code>elem</code> is not an item.
     * Searches this list backwards from <code>index</code>.
     * @param elem desired item
     * @param index location to start searching from
     * @return the highest index of the elements in this list model that
     *      is equal to <code>elem</code>, or <code>-1</code>
     *      if <code>elem</code> is not found before <code>index</code>
     */
    public int lastIndexOfFrom(Object elem, int index) {
        // An index at or beyond the size makes Vector throw IndexOutOfBoundsException, while a
        // negative index returns -1.
        return items.lastIndexOf(elem, index);
    }

    /**
     * Returns the item at <code>index</code>.
     *
     * @see Vector#elementAt
     * @param  index an index into this list model
     * @return     the item at <code>index</code>
     * @exception  ArrayIndexOutOfBoundsException  if there is no item at
     *               that index
     */
    public Object elementAt(int index) {
        return items.elementAt(index);
    }

    /**
     * Returns the first item in this list model.
     * @return the first item in this list model
     * @exception  NoSuchElementException  if this list model has no items
     */
    public Object first() {
        return items.firstElement();
    }

    /**
     * Returns the last item in this list model.
     * @return the last item in this list model
     * @exception  NoSuchElementException  if this list model has no items
     */
    public Object last() {
        return items.lastElement();
    }

    /**
     * Sets the item at <code>index</code> to <code>element</code>.
     *
     * @param element new item for the pair.
     * @param index specifies the item to replace.
     * @exception  ArrayIndexOutOfBoundsException  if <code>index</code>
     *             does not specify an item in the current list model.
     */
     public void setAt(Object element, int index) {
             items.setElementAt(element, index);
        // The event is fired after the store, so listeners that read the row see the new item.
        fireContentsChanged(this, index, index);
    }

    /**
     * Removes the item at <code>index</code>.
     *
     * @param index specifies the item to remove.
     * @exception  ArrayIndexOutOfBoundsException  if <code>index</code>
     *             does not specify an item in the current list model.
     */
    public void removeAt(int index) {
             items.removeElementAt(index);
        // Rows above index shift down by one, and this single-row removed event tells listeners
        // so.
        fireIntervalRemoved(this, index, index);
    }

    /**
     * Inserts the item <code>element</code> at <code>index</code>.
     *
     * @param element new item
     * @param index position at which the item is inserted.
     * @exception  ArrayIndexOutOfBoundsException  if <code>index</code>
     *             is out of range.
     */
    public void insertAt(Object element, int index) {
             // An index equal to the size appends; rows at and above index shift up by one.
             items.insertElementAt(element, index);
             fireIntervalAdded(this, index, index);
    }

    /**
     * Adds an item to the end of the list model.
     *
     * @param elem the item to add.
     * @see ListModelBase#removeAt
     */
    public void add(Object elem) {
        // The size read before adding is the new item's index: adding to a 3-item list stores and
        // reports index 3.
        int index = items.size();
        items.addElement(elem);
        fireIntervalAdded(this, index, index);
    }

    /**
     * Removes the first occurrence of <code>elem</code> from the list model.
     *
     * @param elem   the item to remove
     * @return       <code>true</code> if <code>elem</code> is an item
     *               in this list model; <code>false</code> otherwise
     */
     public boolean remove(Object elem) {
        // The index is found before removal, so the event names the row the item occupied. Only
        // the first equal item is removed, so a later duplicate stays; when nothing matches, no
        // event is fired.
        int index = indexOf(elem);
        boolean removed = items.removeElement(elem);
        if (index >= 0) fireIntervalRemoved(this, index, index);
        return removed;
    }

    /**
     * Removes all of the items from this list model.
     * This is equivalent to calling <code>clearAll()</code>.
     */
    public void clear() {
        // An empty list gives -1, so no event is fired; otherwise one event covers 0 to the old
        // last index.
        int lastIndex = items.size()-1;
        items.removeAllElements();
        if (lastIndex >= 0) fireIntervalRemoved(this, 0, lastIndex);
    }

    /**
     * Returns a string representation of the model.
     * The string format is that used by <code>Vector.toString()</code>
     * @return a String representation
     * @see Vector#toString
     */
    public String toString() {
        return items.toString();
    }

    /**
     * Copies the model items into an array and returns it.
     * @return a String array containing the items
     * @see #getStringArray
     * @see #copyInto
     */
    public Object[] toArray() {
        // A String[] runtime type lets getStringArray cast the result; an item of another type
        // makes copyInto throw ArrayStoreException.
        Object[] anArray = new String[items.size()];
        items.copyInto(anArray);
        return anArray;
    }

    /**
     * Gets the item at position <code>index</code>.
     * @param index an index into this model
     * @return an item
     */
    public Object get(int index) {
        return items.elementAt(index);
    }

    /**
     * Replaces the element at the specified position in this list model
     * with the specified item.
     *
     * @param   index   index of element to replace.
     * @param   element item to be stored at the specified position.
     * @return  the <code>old</code> item.
     * @exception  ArrayIndexOutOfBoundsException  an invalid <code>index</code>
     *             was given.
     */
    public Object set(int index, Object element) {
        // The old item is read first so it can be returned; an invalid index throws before
        // anything changes or any event fires.
        Object oldVal = items.elementAt(index);
        items.setElementAt(element, index);
        fireContentsChanged(this, index, index);
        return oldVal;
    }

    /**
     * Inserts an <code>element</code> at <code>index</code>.
     * @param   index      a valid index into this model
     * @param   element    the newly added element
     */
    public void insertAtIndex(int index, Object element) {
        // Same as insertAt with the arguments swapped; an index equal to the size appends.
        items.insertElementAt(element, index);
        fireIntervalAdded(this, index, index);
    }

    /**
     * Removes <code>index</code> and returns the previous value associated
     * with this index.
     * @param   index      a valid index into this model
     * @exception ArrayIndexOutOfBoundsException an invalid <code>index</code>
     *            was given.
     */
    public Object take(int index) {
            // Reads before removing so the removed item can be returned: take(0) on [a, b] returns
            // a and leaves [b].
            Object result = items.elementAt(index);
            items.removeElementAt(index);
        fireIntervalRemoved(this, index, index);
        return result;
    }

    /**
     * Removes all of the items from this list model.
     * This is equivalent to calling <code>clear()</code>
     */
    public void clearAll() {
        // Same steps as clear: no event when already empty.
        int lastIndex = items.size()-1;
            items.removeAllElements();
        if (lastIndex >= 0) fireIntervalRemoved(this, 0, lastIndex);
    }

    /**
     * Deletes the components that occupy FROM..TO from this model.
     *
     * @param      from the index of the lower end, inclusive.
     * @param      to the index of the higher end, inclusive.
     * @see        ListModelBase#removeAt
     */
     public void removeRange(int from, int to) {
        // Removes from the top index down so the lower indexes stay valid while deleting, then one
        // removed event covers from..to inclusive. For example, removeRange(1, 3) on 5 items
        // leaves the old items 0 and 4.
        for (int i = to; i >= from; i--) {
            items.removeElementAt(i);
        }
        fireIntervalRemoved(this, from, to);
    }

} // end of class
