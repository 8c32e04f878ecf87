// Stand-in for AndroidX MutableLiveData: a value holder here.
package androidx.lifecycle

class MutableLiveData<T> {
    private var value: T? = null

    fun getValue(): T? = value

    fun setValue(next: T?) {
        value = next
    }
}
