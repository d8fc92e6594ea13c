/*
 * Contract for objects with an observable name that can be touched, locked against change and
 * reach the app.
 */
package nova.model.components;

import javafx.beans.property.StringProperty;

import nova.MainApp;

public interface Nameable {
  public StringProperty nameProperty();
  public void touch();
  public void disableChange(boolean disable);
  public MainApp getMainApp();
}
