/**
 * Growable array list of objects with readers that convert entries to int, String or boolean.
 * Entries occupy indices 0 to size-1. add and addFirst grow the backing array through
 * ensureCapacity, and removeAt shifts later entries left. get returns null instead of throwing for
 * an index outside that range, so getString then yields "" and getBoolean yields false.
 */
public final class ObjectList {

    private Object[] elements;
    private int size;

    public ObjectList() {
        this(10);
    }

    public ObjectList(int capacity) {
        elements = new Object[capacity];
    }

    /**
     * The copy's array is exactly size long, so its first add grows it; the copied references
     * point to the same objects.
     */
    public final ObjectList copy() {
        ObjectList copy = new ObjectList();
        copy.size = size;
        copy.elements = new Object[size];
        copyTo(copy.elements);
        return copy;
    }

    /**
     * Null is dropped silently and size is unchanged.
     */
    public final void add(Object obj) {
        if (obj == null)
            return;
        ensureCapacity(size + 1);
        elements[size++] = obj;
    }

    /**
     * Shifts all size entries one place right to free index 0; unlike add, this stores null as
     * well.
     */
    public final void addFirst(Object obj) {
        if (0 < 0 || 0 > size) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(0).append(" > ").append(size).toString());
        }
        ensureCapacity(size + 1);
        System.arraycopy(elements, 0, elements, 1, size);
        elements[0] = obj;
        size++;
    }

    /**
     * Doubles the capacity, or grows straight to mincap if doubling is not enough: capacity 10
     * with mincap 11 gives 20, and capacity 0 with mincap 1 gives 1.
     */
    private void ensureCapacity(int mincap) {
        int curcap = elements.length;
        if (mincap > curcap) {
            Object olddata[] = elements;
            int newcap = curcap << 1;
            if (newcap < mincap) {
                newcap = mincap;
            }
            elements = new Object[newcap];
            System.arraycopy(olddata, 0, elements, 0, size);
        }
    }

    /**
     * Shifts the entries after index one place left, then nulls the freed last slot so it keeps no
     * reference.
     */
    public final void removeAt(int index) {
        // check bounds
        if (index < 0 || index > size) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" index <> ").append(size).toString());
        }
        // shift elements
        int moved = size - 1 - index;
        System.arraycopy(elements, index + 1, elements, index, moved);
        // clear references
        elements[--size] = null;
    }

    //清空Vector中所有元素
    public final void clear() {
        // Nulls the old slots, then swaps in a fresh 10-slot array, so capacity drops back to the
        // default.
        for (int i = 0; i < elements.length; i++)
            elements[i] = null;
        elements = new Object[10];
        System.gc();
        size = 0;
    }

    // 取指定Index处的对象
    public final Object get(int index) {
        if (index < 0 || index >= size) {
            return null;
        } else {
            return elements[index];
        }
    }

    // 将vector全部内容拷贝到指定数组里
    public final void copyTo(Object anArray[]) {
        System.arraycopy(elements, 0, anArray, 0, size);
    }


    //Vector中当前元素的个数
    public final int size() {
        return size;
    }

    //判断Vector对象是否为空
    public final boolean isEmpty() {
        if (size == 0)
            return true;
        else
            return false;
    }

    /**
     * Parses the entry's string form, so an Integer and a numeric String both work; an
     * out-of-range index gives "", and parseInt then throws NumberFormatException.
     */
    public final int getInt(int index) {
        try {
            return Integer.parseInt(getString(index));
        } catch (ClassCastException e) {
            try {
                return ((Integer) get(index)).intValue();
            } catch (NumberFormatException ex) {
                throw new NumberFormatException("NumberIllegalFormat");
            }

        }
    }

    public final String getString(int i) {
        try {
            return get(i).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Matches "true" ignoring case; a missing entry gives false.
     */
    public final boolean getBoolean(int i) {
        try {
            String s1 = get(i).toString();
            s1 = s1.toLowerCase();
            return s1.equals("true");
        } catch (Exception e) {
            return false;
        }
    }
}
