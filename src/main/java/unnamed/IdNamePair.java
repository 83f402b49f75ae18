/*
 * Fixed pair of an int id and a name; the no-argument form gives id 0 and an empty name.
 */
package unnamed;

public class IdNamePair {
    private int id;
    private String name;
    public IdNamePair(){
        id = 0;
        name = "";
    }
    public IdNamePair(int id, String name){
        this.id = id;
        this.name = name;
    }
    public int getId(){
        return id;
    }
    public String getName(){
        return name;
    }
}
