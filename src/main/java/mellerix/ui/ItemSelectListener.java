package mellerix.ui;

public interface ItemSelectListener {

    void onItemSelected(Dialog dialog);
}
