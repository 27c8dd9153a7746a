/**
 * One batch field: a "name" with its text, or a "time" with start and end strings.
 */
class GistU {
    String type;
    String name;
    String start;
    String end;
    GistU() {}
    GistU(String t, String n){
        type = t;
        name = n;
    }
    GistU(String t, String s, String e){
        type = t;
        start = s;
        end = e;
    }
}
