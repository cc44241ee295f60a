/**
 * Orders objects by their toString values (null elements throw) and sorts the first count elements
 * of an array in place with any ObjectComparator. sort runs quicksort using its own stack of index
 * ranges in leftHeap and rightHeap rather than recursion. It pushes the larger partition and keeps
 * working on the smaller one.
 */
public final class ToStringComparator implements ObjectComparator {
	static {
		new ToStringComparator();
	}

	private ToStringComparator() {
	}

	public final int compare(Object o1, Object o2) {
		return o1.toString().compareTo(o2.toString());
	}

	public static void sort(Object[] objs, int count, ObjectComparator c) {
		// Fewer than two elements need no sorting.
		if (count < 2) {
			return;
		}
		int halfCount = count / 2;
    	int head = 0;
        int tail = count - 1;

        int leftHeap[] = new int[halfCount];
        int rightHeap[] = new int[halfCount];
        leftHeap[head] = 0;
        rightHeap[head] = tail;
        
        while (head >= 0) {
        	int i = leftHeap[head]; 
    		int j = rightHeap[head];

        	head--;

        	while (i < j) {
                int l = i;
                int r = j;
                // The middle element is the pivot. Afterwards, elements below l are not greater
                // than t, and elements above r are not less than t.
                Object t = objs[(l + r) / 2];
                
                while (l < r) {

                	while(c.compare(t, objs[l]) > 0) l++;
                	while (c.compare(t, objs[r]) < 0) r--;
                    if (l <= r) {
                        Object x = objs[l];
                        objs[l] = objs[r];
                        objs[r] = x;
                        l++;
                        r--;
                    }
                }
                if ((r - i) < (j - l)) {
                    if (l < j) {
                        head++;
                        leftHeap[head] = l;
                        rightHeap[head] = j;
                    }
                    j = r;
                } else {
                	if (i < r) {
                        head++;
                        leftHeap[head] = i;
                        rightHeap[head] = r;
                    }
                    i = l;
                }
            }
        }
	}
}
