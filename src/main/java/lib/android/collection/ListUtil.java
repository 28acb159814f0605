package lib.android.collection;

import java.util.List;

public final class ListUtil {
    /** Work done on one list item; forEach hands it each item in turn. */
    public abstract static class ItemTask<T> implements Runnable {
        private T item;

        public T getItem() {
            return item;
        }
    }

    public static <T> void forEach(List<T> list, ItemTask<T> task) {
        for (T item : list) {
            // One task object is reused: getItem() holds the current item only while run() is
            // executing.
            task.item = item;
            task.run();
        }
    }

    private ListUtil() {
    }
}
