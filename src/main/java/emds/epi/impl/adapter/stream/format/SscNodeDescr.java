package emds.epi.impl.adapter.stream.format;

/**
 * Fields of one node description, all of them private. The class itself sets none of them, and
 * only name has an accessor.
 */
public class SscNodeDescr {
    private String name;    //name of the node (only the local part without suffix)
    private String fullName; //name with suffix
    private String stype;   //vertical type for children
    private String maxOccurs;
    private int minOccurs;
    private int len;
    private int align;
    private String match;   //match pattern for identifying different occurrences of this structure
    private String typePath;    //path to a local file for the type description

    public String getName() {
        return name;
    }

}
