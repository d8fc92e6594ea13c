/*
 * Base for components that hold a script expression in a ScriptValue, which stays a shared
 * constant 0.0 until setExp or setExpLiteral replaces it. The evaluation methods differ only in
 * the scope they pass: the engine's global scope, the parent simulator's scope, or caller-supplied
 * bindings. Each rethrows NSQuitException unchanged and turns any other failure into a reported
 * error and a null result.
 */
package MIRITO.comp;

import MIRITO.Engine;
import MIRITO.comp.util.ScriptValue;
import MIRITO.util.NSQuitException;
import MIRITO.util.NSScriptException;

import javax.script.Bindings;
import javax.script.ScriptException;

public abstract class Expr extends CompProto {

   private static Double defExp = 0.0;
   private static ScriptValue defValue = null;
   
   static {
      // Builds the shared default once; if creation throws, defValue stays null.
      try {
         defValue = ScriptValue.create(defExp, null);
      } catch (ScriptException e) {
         
      }
   }

   
   protected ScriptValue sexp;
   protected boolean isJS = true;

   public Expr(String name) throws ScriptException {
      super(name);
      sexp = defValue;
   }
   
   public void setExp(Object exp) throws ScriptException {
      Simulator sim = getParent();
      // With no parent yet the expression is created against a null scope; isJS is read here, so
      // setJS must come before setExp to take effect.
      sexp = ScriptValue.create(exp, sim == null ? null : sim.scope, isJS);
   }

   // used for literals
   public void setExpLiteral(Object exp) throws ScriptException {
      Simulator sim = getParent();
      sexp = ScriptValue.createLiteral(exp, sim == null ? null : sim.scope);
   }

   
   public Object getExp() {
      return sexp.getExp();
   }
   
   public Object eval0() {
      try {
         return sexp.eval(Engine.escope);
      }
      catch (NSQuitException qe) {
         throw qe;
      }
      catch (ScriptException se) {
         return handleException(se);
      }
   }

   
   public Object eval() {
      try {
         return sexp.eval(getParent().scope);
      }
      catch (NSQuitException qe) {
         throw qe;
      }
      catch (Exception e) {
         return handleException(e);
      }
   }

   public Object eval(Bindings b) {
      try {
         return sexp.eval(b);
      }
      catch (NSQuitException qe) {
         throw qe;
      }
      catch (Exception e) {
         return handleException(e);
      }
   }
   
   public Object call(Object... args) {
      try {
         // Passes args to the expression as a callable in the parent scope; subclasses such as
         // Flow override this to post-process the result.
         return sexp.call(getParent().scope, args);
      }
      catch (NSQuitException qe) {
         throw qe;
      }
      catch (Exception e) {
         return handleException(e);
      }
   }

   public void setJS(boolean isJS) {
      this.isJS = isJS;
   }
   
   protected Object handleException(Exception e) {
      if (e instanceof NSScriptException) {
         ((NSScriptException) e).component = getName();
         ((NSScriptException) e).capsule = getParent().getName();
         getErrorReporter().reportError((NSScriptException) e, "Script Error in " + getName());
      }
      else {
         NSScriptException ne = new NSScriptException(e, getName(), getParent().getName());
         getErrorReporter().reportError(ne, "Script Error in " + getName());
      }
      return null;
   }


}
