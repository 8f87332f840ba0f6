/*
 * Narrows RxJava's ObservableSource so implementers accept raw Observer subscriptions.
 */
package reactive;

import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Observer;

public interface Processor extends ObservableSource {
    @Override
    void subscribe(Observer o);
}
