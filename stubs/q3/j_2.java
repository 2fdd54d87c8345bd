// Stand-in for the store library's Task, always complete and successful here: c calls the listener
// with the task, m says whether it succeeded, j gives its result.
package q3;

public class j_2<T> {

    public interface OnCompleteListener<T> {
        void onComplete(j_2<T> task);
    }

    public final T result;

    public j_2(T result) {
        this.result = result;
    }

    public j_2<T> c(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean m() {
        return true;
    }

    public T j() {
        return result;
    }
}
