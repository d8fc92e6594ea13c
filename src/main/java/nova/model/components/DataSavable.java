/*
 * Defines something that holds a data save string and an image save string, each with a getter, a
 * setter and a JavaFX property.
 */
package nova.model.components;

import javafx.beans.property.StringProperty;

public interface DataSavable {

    public String getDataSave();

    public void setDataSave( String dataSave );

    public StringProperty dataSaveProperty();

    public String getImgSave();

    public void setImgSave( String imgSave );

    public StringProperty imgSaveProperty();
}
