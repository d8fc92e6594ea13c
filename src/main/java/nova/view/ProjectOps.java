/*
 * Routes project-wide editing commands to the dialog or list editor for each one. Each command has
 * two string ids, and handleOp maps both to the same private helper. In help mode it shows a help
 * popup for the id instead. Before any helper runs, the project field is reloaded from mainApp, so
 * helpers and display always act on the project open at that moment. The prelude editor is built
 * once in the constructor and reused by every prelude dialog.
 */
package nova.view;

import java.util.Collection;

import javafx.collections.ObservableList;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.AnchorPane;

import nova.MainApp;
import nova.model.components.NMBinding;
import nova.model.components.NMParamSet;
import nova.project.NMCapsule;
import nova.project.NMProject;
import nova.view.bindings.BindingPropertyListController;
import nova.view.bindings.EnumController;
import nova.view.bindings.FileloadController;
import nova.view.bindings.GlobalVariableController;
import nova.view.bindings.ParamController;
import nova.view.util.codemirror.CodeEditor;

public class ProjectOps {
  /**
   * Created once and placed into each new prelude dialog, so its text must be reloaded from the
   * project every time that dialog opens.
   */
  private CodeEditor    prelude;
  private MainApp       mainApp;
  /**
   * Set at the start of handleOp and display; the private helpers read it, so they are valid only
   * after one of those calls.
   */
  private NMProject     project;

  public ProjectOps(MainApp mainApp) {
    this.mainApp = mainApp;
    this.prelude = new CodeEditor();
    prelude.setMainApp(mainApp);
  }

  public void handleOp(String id) {
    handleOp(id, null, null);
  }

  /**
   * X and Y are used only to place the help popup and are ignored otherwise; help mode lasts for
   * one command, since it is switched off right after the popup.
   */
  public void handleOp(String id, Double X, Double Y) {
    if (MainApp.helpMode == MainApp.HelpMode.HELP) {
      mainApp.popupInfo.doPopup(id, X, Y);
      mainApp.setHelpMode(false);
    } else {
      project = mainApp.getProject();

      // An id with no matching case does nothing; the two loader cases share doLoadFile and differ
      // only in the list and in the texts and extension filters passed.
      switch (id) {
        case "projPrelude":
        case  "PBut":
          doPrelude();
          break;

        case "projGlobFunc":
        case  "GFBut":
          doGlobalFunc();
          break;

        case "projGlobVar":
        case  "GVBut":
          doGlobalVar();
          break;

        case "projMethods":
        case  "CMBut":
          doMethods();
          break;

        case "projEnums":
        case  "DVSBut":
          doEnums();
          break;

        case "projLoadJS":
        case  "JSBut":
          doLoadFile(project.getLoadFiles(),
                     "Load JS Files",
                     "Add JS File",
                     "Javascript Files (*.js)", "*.js");
          break;

        case "projLoadCSV":
        case  "CSVBut":
          doLoadFile(project.getCSVFiles(),
                     "Load CSV/TSV Files",
                     "Add CSV or TSV File",
                     "CSV or TSV Files (*.csv, *.tsv, *.txt)", 
                     "*.csv", "*.tsv", "*.txt");
          break;

      }
    }
  }

  private void doPrelude() {
    // Reloading the text here means edits dropped with Cancel do not reappear the next time the
    // dialog opens.
    prelude.setText(project.getPrelude());

    Dialog<String> dialog = new Dialog<String>();
    dialog.setResizable(true);

    dialog.setWidth(500);
    dialog.setHeight(600);

    dialog.setTitle("Edit Prelude");

    // A custom OK type is needed because the result converter checks the pressed button by
    // identity against okType.
    ButtonType okType = new ButtonType("OK", ButtonBar.ButtonData.RIGHT);
    dialog.getDialogPane().getButtonTypes().addAll(okType, ButtonType.CANCEL);

    AnchorPane contents = new AnchorPane();

    // Zero anchors on all four sides make the editor fill the AnchorPane and follow it when the
    // resizable dialog changes size.
    AnchorPane.setTopAnchor(prelude, 0.0);
    AnchorPane.setBottomAnchor(prelude, 0.0);
    AnchorPane.setLeftAnchor(prelude, 0.0);
    AnchorPane.setRightAnchor(prelude, 0.0);

    contents.getChildren().add(prelude);
    dialog.getDialogPane().setContent(contents);

    // Only OK writes the text back and marks the project dirty; any other button leaves the
    // project unchanged, and the button's string is the result.
    dialog.setResultConverter(dialogButton -> {
        if (dialogButton == okType) {
          project.setPrelude(prelude.getText());
          project.setDirty();
        }
      return dialogButton.toString();
    });

    // Blocks until the dialog closes, so the project is already updated when doPrelude returns.
    dialog.showAndWait();
  }

  private void doGlobalFunc() {
    ObservableList<NMBinding> globalFuncData = project.getGlobalFuncData();

    // An empty list is seeded with three bindings named OnLoad, Init and Final, in that order;
    // this happens on every open that finds the list empty, including after all entries were
    // removed.
    if (globalFuncData.size() == 0) {
      NMBinding loadBinding = mainApp.addGlobalBinding();
      NMBinding initBinding = mainApp.addGlobalBinding();
      NMBinding finalBinding = mainApp.addGlobalBinding();

      loadBinding.setIdent("OnLoad");
      initBinding.setIdent("Init");
      finalBinding.setIdent("Final");
    }

    // The two lambdas are the list's add and remove actions, routed to mainApp's global binding
    // calls.
    BindingPropertyListController bplc = 
      new BindingPropertyListController(mainApp,
                                        "Global Functions",
                                        () -> {return mainApp.addGlobalBinding();},
                                        (binding) -> {mainApp.removeGlobalBinding(binding);});
    bplc.initialize(globalFuncData);
    bplc.show();
  }

  private void doMethods() {
    // The capsule comes from mainApp at call time, not from the project field.
    NMCapsule curCapsule = mainApp.getCurrentCapsule();

    Collection<NMBinding> bindingData = curCapsule.getBindingData();

    BindingPropertyListController bplc = 
      new BindingPropertyListController(mainApp,
                                        "Capsule Methods",
                                        () -> {return mainApp.addBinding();},
                                        (binding) -> {mainApp.removeBinding(binding);});
    bplc.initialize(bindingData);
    bplc.show();
  }


  private void doGlobalVar() {
    ObservableList globalData = project.getGlobalData();

    GlobalVariableController svlc = new GlobalVariableController(mainApp);

    svlc.initialize(globalData);
    svlc.show();
  }

  private void doEnums() {
    ObservableList enums = project.getEnumList().getEnums();
    EnumController dvsc = new EnumController(mainApp);
    dvsc.initialize(enums);
    dvsc.show();
  }

  /**
   * The varargs extensions are passed unchanged to the controller together with the description,
   * for example "*.csv", "*.tsv" and "*.txt" for the CSV case.
   */
  private void doLoadFile(ObservableList<String> inputFiles,
                          String title, 
                          String addTitle,
                          String description, String... extensions) {

    FileloadController flc = 
      new FileloadController(mainApp, title, addTitle, description, extensions);
    flc.initialize(inputFiles);
    flc.show();
  }

  /**
   * Shows the parameter sets of the project the app holds now, with the parameter selected.
   */
  public void display(NMParamSet.NMParam param) {
    project = mainApp.getProject();
    ParamController pc = new ParamController(mainApp);
    pc.setContents(project);
    pc.display(param);
    pc.show();
  }
}
