package nova.model.components;

import nova.project.NMCapsule;

/**
 * A component that can write itself out as JSON.
 */
public interface JSONable {

    public void toJSON(StringBuffer buf, Integer... indent);

    public void toWebJSON(StringBuffer buf, Integer... indent);

    public int getWebRow();

    public int getWebCol();

    public void setWebRow(int row);

    public void setWebCol(int col);

    public String getName();

    public NMCapsule getCapsule();

}
