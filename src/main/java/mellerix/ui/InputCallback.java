package mellerix.ui;

public interface InputCallback
{
    void insert(Object key, int idx);

    void removeAt(int i);

    int size();
}
