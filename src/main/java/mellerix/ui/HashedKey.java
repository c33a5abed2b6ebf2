/*
 * Holds a key string's hash and checks key codes against it.
 */
package mellerix.ui;

public class HashedKey extends Component {

    public int hash = 0;

    public void setKey(String key) {
        hash = key.hashCode();
    }

    public boolean matches(int keyCode) {
        return keyCode == hash;
    }

}
