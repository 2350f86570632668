/*
 * Stand-in for the online score server, which is not part of this project and is not rebuilt
 * here. It never reports ready, so nothing is sent. Midlet never assigns one, and only reaches it
 * while loading is still true.
 */
public class OnlineService {

    public boolean isReady() {
        return false;
    }

    public void submit(String name, String score) {
    }
}
