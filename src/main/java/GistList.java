/*
 * Holds the parsed fields of one batch line, in order, as GistU items.
 */
import java.util.ArrayList;

class GistList {
    ArrayList<GistU> list = new ArrayList<GistU>();
    void add(GistU u) { list.add(u); }
    GistU get(int i) { return list.get(i); }
    int size() { return list.size(); }
}
