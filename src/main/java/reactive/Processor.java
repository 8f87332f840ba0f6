package reactive;

import streams.Observable;
import streams.Observer;

public interface Processor extends Observable {
    @Override
    void subscribe(Observer o);
}
