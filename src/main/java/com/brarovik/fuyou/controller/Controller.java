/*
 * Central message hub for the terminal's screen flow and transactions. One Controller instance
 * receives UI and timer messages in handleMessage and decides whether to change screens itself or
 * to forward the message to the current Business. The screen changes are opening a menu, going to
 * the home transaction, finishing a business, or answering a cashier application's call. Static
 * state is shared by all its methods: business, businessRunning, currentMenuId, the application
 * state's aidlState and inited, and a list of outbox handlers. notifyOutboxHandlers fans messages
 * out over that list, and each message reaches a handler by the hundreds group of its code.
 * initOnce (or getInstance) creates that list, so it must run before any register or notify call.
 */
package com.brarovik.fuyou.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brarovik.util.ActionIndexer;
import com.brarovik.util.AmountFormatter;
import com.brarovik.fuyou.CloudPosPaymentClient.aidl.CloudPosPaymentService;
import com.brarovik.fuyou.business.Business;
import com.brarovik.fuyou.business.ActionRouter;
import com.brarovik.fuyou.action.Action;
import com.brarovik.fuyou.api.CupApi;
import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.fuyou.app.MenuTable;
import com.brarovik.fuyou.app.MenuItem;
import com.brarovik.fuyou.app.MenuHandler;
import com.brarovik.fuyou.screen.fragment.FragmentArgs;
import com.brarovik.fuyou.service.DataCommunicationService;
import com.brarovik.fuyou.service.EMVCardService;
import com.brarovik.fuyou.service.EMVFunction;
import com.brarovik.fuyou.service.MSRService;
import com.brarovik.fuyou.service.PinpadService;
import com.brarovik.fuyou.service.PrinterService;
import com.brarovik.fuyou.service.TimerService;
import com.brarovik.fuyou.service.ClockService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Controller implements Handler.Callback , ControllerProtocol , ByteConstants {
   /**
    * Only finishBusiness sets this to true. launchBusiness, showMenu and dispatchMenuItem clear
    * it. While it is true, handleMessage forwards messages to the current business, and a resume
    * with aidlState 4 finishes that business.
    */
   private static boolean businessRunning;
   /**
    * A null value makes currentBusiness fall back to ActionRouter.defaultAction; showMenu sets it
    * to null.
    */
   public static Business business;
   public static ExecutorService threadPool;
   protected static final PosApplication state;
   private static final String TAG;
   private static Controller instance;
   /**
    * The menu that handleBack reopens; -1 means there is no menu to return to.
    */
   private static int currentMenuId;
   private static List outboxHandlers;
   /**
    * One looper is shared by every handler registered through the instance addOutboxHandler, and
    * the first such call creates it.
    */
   private static Looper outboxLooper;
   /**
    * Holds state.inited from onIdle (pause) until advanceState (resume) puts it back.
    */
   private boolean retainFlag;


   
   static {
      // The state object is taken once here, so every static method works on the same application
      // instance.
      businessRunning = false;
      TAG = Controller.class.getSimpleName();
      state = PosApplication.getInstance();
      threadPool = Executors.newCachedThreadPool();
      currentMenuId = -1;
      outboxLooper = null;
   }
   
   /**
    * These run parallel to handlerNames, index for index; handlerName uses them only to name the
    * looper thread.
    */
   private static final int[] handlerCodes = {1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 9500, 9600};
   private static final String[] handlerNames = {"Ctlr", "UI", "Ppd", "MSR", "Emv", "Tmr", "DC", "Clk", "Prtr", "Bsns", "Idle"};
   
   private Controller(){
      super();
      this.retainFlag = false;
   }
   
   public static Controller getInstance(){
      initOnce();
      return instance;
   }
   
   /**
    * The list is created before the first registration because addOutboxHandler adds to it. The
    * controller registers its own callback first, so the shared HandlerThread is created and named
    * from the MSG_TO_C code. Each service then registers itself under its own message code.
    */
   public static void initOnce(){
      if (instance == null) {
         instance = new Controller();
         outboxHandlers = new java.util.concurrent.CopyOnWriteArrayList();
         instance.addOutboxHandler(instance, MSG_TO_C);
         new MSRService().addOutboxHandler(MSG_TO_MSR);
         new EMVCardService().addOutboxHandler(MSG_TO_EMV);
         new PinpadService().addOutboxHandler(MSG_TO_PINPAD);
         new DataCommunicationService().addOutboxHandler(MSG_TO_DC);
         new PrinterService().addOutboxHandler(MSG_TO_PRINTER);
         new TimerService().addOutboxHandler(MSG_TO_TIMER);
         new ClockService().addOutboxHandler(MSG_TO_CLOCK);
      }
   }
   
   /**
    * Quits the looper of each registered handler except the main one; Android does not allow the
    * main looper to quit.
    */
   public static final void dispose(){
      Looper mainLooper = Looper.getMainLooper();
      for (Handler handler : (List<Handler>) outboxHandlers) {
         Looper looper = handler.getLooper();
         if (looper != mainLooper) {
            looper.quit();
         }
      }
   }
   
   public boolean handleMessage(Message message){
      
      Bundle data = (Bundle)message.obj;
      // Forwarding is on when a business has been finished into a new action, or when a business
      // with a transaction code of 0 or more is set.
      boolean dispatch = Controller.businessRunning || null != Controller.business && -1 < Controller.business.getTransCode();
      switch(message.what) {
         case UI_C_MENU_SELECTED: {
            this.dispatchMenuItem(message.arg1, message.arg2);
            return true;
         }
         case UI_C_NEW_BUSINESS: {
            // Without a bundle, the business is launched without the must-complete flag.
            boolean mustComplete = data == null ? false : data.getBoolean("bMustComplete");
            // Menu selection and new-business messages return here, so the business never sees
            // them.
            Controller.launchBusiness(message.arg1, message.arg2, mustComplete);
            return true;
         }
         case UI_C_RESUME: {
            dispatch = this.advanceState(dispatch);
            break;
         }
         case UI_C_PAUSE: {
            dispatch = this.onIdle(dispatch);
            break;
         }
         default: {
            // Back and timer events change screens only while no business takes the messages;
            // otherwise the business handles them itself.
            if (!dispatch) {
               switch(message.what) {
                  case UI_C_BACK:
                  case TIMER_C_OCCURED: {
                     this.handleBack();
                  }
               }
            }
         }
      }
      if(dispatch) {
         // With no business set, the message goes to the default action.
         this.currentBusiness().dispatchMessage(message);
      }
      return true;
   }
   
   /**
    * Runs on resume and picks a screen from aidlState and the operator type. It returns false when
    * it changed the flow, so handleMessage does not forward the resume message. Otherwise it
    * returns the caller's dispatch flag unchanged.
    */
   private boolean advanceState(boolean dispatch){
      // this.retainFlag is read before notifyWithFlags resets it to false, so state.inited gets
      // back the value that onIdle saved.
      notifyWithFlags(C_TIMER_RESUME, false, this.retainFlag);
      int next;
      if (state.aidlState == 1) {
         state.aidlState = 2;
         // a locked terminal's screens ask for the password in place of the call's transaction
         if (state.locked) {
            state.setTransType(135);
         }
         // Example: a cashier call with aidlState 1 and transType 5 becomes aidlState 2 and starts
         // business 5. A transType of -1 opens the operator's menu instead.
         next = -1 < state.getTransType() ? 1 : 3;
      } else {
         if (state.aidlState == 2) {
            return dispatch;
         }
         // Operator type 0 goes home whatever the aidlState, unless that state is 1 or 2.
         if (0 == state.currentOperatorType()) {
            next = 7;
         } else {
            if (state.aidlState != 4) {
               return dispatch;
            }
            state.aidlState = 0;
            // aidlState 4 is consumed here and reset to 0 before a running business is finished or
            // the menu is shown.
            next = Controller.businessRunning ? 9 : 3;
         }
      }

      switch(next) {
         case 1: {
            Controller.startBusiness(Controller.state.getTransType());
            break;
         }
         case 3: {
            Controller.showMenu(-1);
            break;
         }
         case 7: {
            Controller.goToHome();
            break;
         }
         case 9: {
            this.finishBusiness();
            break;
         }
         default: {
            break;
         }
      }
      return false;
   }

   /**
    * Saves state.inited into retainFlag, clears it, and sends the timer pause. The dispatch flag
    * passes through unchanged, so the business also sees the pause.
    */
   protected boolean onIdle (boolean businessRunning) {
      this.notifyWithFlags(C_TIMER_PAUSE, Controller.state.inited, false);
      return businessRunning;
   }


   /**
    * A selected item with a transaction code of 0 or more launches that business and remembers the
    * item's parent as its back menu. An item with only a layout opens as a submenu, and an unknown
    * item does nothing.
    */
   private void dispatchMenuItem(int menuId, int viewId) {
      Controller.businessRunning = false;
      if (4 == Controller.state.aidlState) {
         Controller.state.aidlState = 0;
      }
      MenuItem item = MenuTable.findByParent(menuId, viewId);
      if (null != item) {
         if (-1 < item.transCode) {
            Controller.launchBusiness(item.transCode, item.parentNodeId, false);
         } else if (-1 < item.layoutId) {
            Controller.displayMenu(item);
         }
      }
   }
   
   /**
    * Back is tried in this order: reopen the remembered menu, end a cashier call, go home for any
    * operator type but 1, then finish the business. The last step runs only when no call is open
    * and no business is running.
    */
   private void handleBack(){
      if (-1 < Controller.currentMenuId) {
         Controller.showMenu(Controller.currentMenuId);
      } else if (2 == Controller.state.aidlState) {
         Controller.exitAidl();
      } else if (1 != Controller.state.currentOperatorType()) {
         Controller.goToHome();
      } else if (0 == Controller.state.aidlState && !Controller.businessRunning) {
         this.finishBusiness();
      }
   }
   
   /**
    * The flag is set before startNewAction, so messages that startNewAction's work produces are
    * already forwarded.
    */
   private void finishBusiness() {
      Controller.businessRunning = true;
      this.currentBusiness().startNewAction();
   }
   
   private Business currentBusiness() {
      return Controller.business == null ? ActionRouter.defaultAction : Controller.business;
   }
   
   /**
    * Devices are closed first, then the outcome is reported to CupApi, then the next screen is
    * chosen. A cashier call is let go last.
    */
   public static void reset() {
      Log.d(TAG, "Controller.reset, errorCode = " + state.getErrorCode());
      Log.d(TAG, "In Controller.reset, closeAllDevices");
      Controller.closeAllDevices();
      // A cashier application's call (aidlState 2) gets its answer when the transaction ends; it is
      // let go once the state is cleared, so that its next call does not meet this one's end.
      boolean call = 2 == state.aidlState;
      if (call) {
         CloudPosPaymentService.appendRespInfo();
      }
      int errorCode = Controller.state.getErrorCode();
      int transType = state.getTransType();
      Log.d(TAG, "In Controller.reset, initData");
      // A positive error code reports an error, and zero or a negative code reports a normal
      // finish.
      if (errorCode > 0) {
         Log.d(TAG, "In Controller.reset, CupApi.error");
         CupApi.error(errorCode);
      } else {
         Log.d(TAG, "In Controller.reset, CupApi.transFinish");
         CupApi.transFinish();
      }
      // On the screens a locked terminal asks for the password, and a login there opens the menus.
      if (0 == state.aidlState && state.locked) {
         goToHome();
      } else if (0 == state.aidlState && 135 == transType && errorCode <= 0) {
         showMenu(-1);
      }
      if (call) {
         Controller.exitAidl();
      }
   }
   
   /**
    * Tells the UI to go back, then ends the call's transaction in CloudPosPaymentService.
    */
   public static void exitAidl(){
      Controller.notifyOutboxHandlers(C_UI_TO_BACK);
      CloudPosPaymentService.exitTrans();
   }
   
   /**
    * Card readers are always closed. The pinpad stays open while flag 8 is set or a PIN check is
    * pending. A cancelled transaction also clears its flag and reloads the EMV terminal info.
    */
   protected static void closeAllDevices() {
      Action.closeAllCards();
      if (!state.isFlagSet(8) && !state.needPinCheck) {
         Controller.notifyOutboxHandlers(C_PINPAD_CLOSE);
      }
      Controller.notifyOutboxHandlers(C_DC_DISCONNECT);
      if (Controller.state.cancelled) {
         Controller.state.cancelled = false;
         EMVFunction.setEMVTermInfo();
      }
   }
   
   /**
    * The message is sent before the flags change, so handlers receive it while the old values are
    * still in place.
    */
   private void notifyWithFlags(int what, boolean retain, boolean inited) {
      Controller.notifyOutboxHandlers(what);
      this.retainFlag = retain;
      Controller.state.inited = inited;
   }
   
   /**
    * Clears any cashier call and the operator, then starts transaction 135 with must-complete set.
    * launchBusiness keeps no back menu for 135.
    */
   protected static void goToHome(){
      state.aidlState = 0;
      state.setOperatorId("");
      launchBusiness(135, -1, true);
   }

   public static void startBusiness(int transCode) {
      launchBusiness(transCode, -1, false);
   }
   
   /**
    * businessRunning is cleared even when transCode is negative and nothing is launched. menuId
    * becomes the menu that handleBack returns to.
    */
   protected static void launchBusiness(int transCode, int menuId, boolean bMustComplete) {
      Controller.businessRunning = false;
      if (-1 < transCode) {
         Controller.business = ActionRouter.findHandler(transCode);
         Controller.currentMenuId = menuId;
         // Transactions 135 and 136 never keep a back menu, so handleBack skips to its later
         // checks for them.
         if (transCode == 135 || transCode == 136) {
            Controller.currentMenuId = -1;
         }
         Controller.business.startTransaction(transCode, menuId, bMustComplete);
      }
   }
   
   /**
    * Clears the business, so messages fall to the default action. menuId -1 picks the menu from
    * the operator type: 132 gives 210, 130 gives 200, anything else gives 10.
    */
   public static void showMenu(int menuId) {
      Controller.business = null;
      Controller.businessRunning = false;
      if (-1 == menuId) {
         int operatorType = Controller.state.currentOperatorType();
         menuId = operatorType == 132 ? 210 : (operatorType == 130 ? 200 : 10);
      }
      // An unknown menu id shows nothing, yet the business and running flag are still cleared.
      MenuItem item = MenuTable.findById(menuId);
      if (null != item) {
         displayMenu(item);
      }
   }

   /**
    * Starts a timer of 30 through Action. It stores the item's parent as the back menu and sends a
    * new menu page to the UI group, with arg2 set to -1.
    */
   private static void displayMenu(MenuItem item) {
      Action.startTimer(30);
      Controller.currentMenuId = item.parentNodeId;
      Controller.notifyOutboxHandlers(C_UI_NEW_PAGE,
            F_MENU, -1,
            FragmentArgs.buildMenuArgs(item));
   }
   
   /**
    * Example: 9500 is at index 9, so the name is "Bsns"; a code not in the table gives "other".
    */
   private static final String handlerName(int msgWhat){
      int index = ActionIndexer.indexOf(msgWhat, handlerCodes);
      return index < 0 ? "other" : handlerNames[index];
   }
   
   /**
    * Every callback registered here shares one looper thread. Only the first call's type names
    * that thread.
    */
   public final void addOutboxHandler(Handler.Callback callback, int type) {
      if (outboxLooper == null) {
         HandlerThread thread = new HandlerThread(Controller.handlerName(type));
         thread.start();
         outboxLooper = thread.getLooper();
      }
      Controller.addOutboxHandler(Controller.outboxLooper, callback, type);
   }
   
   /**
    * Synchronized on the class, like the final notifyOutboxHandlers, so a registration never runs
    * while a fan-out is in progress.
    */
   public static final synchronized void addOutboxHandler(Looper looper, Handler.Callback callback, int type) {
      Controller.outboxHandlers.add(new MenuHandler(looper, callback, type));
   }
   
   /**
    * Removes every entry registered with this callback, compared by reference. The list is
    * copied on each change, as the screens register and leave while other threads notify.
    */
   public static final void removeOutboxHandler(Handler.Callback callback){
      ((List<MenuHandler>) outboxHandlers).removeIf(handler -> handler.callback == callback);
   }
   
   public static final void notifyOutboxHandlers(int code){
      Controller.notifyOutboxHandlers(code, -1, -1, (Bundle)null);
   }
   
   public static final void notifyOutboxHandlers(int code, int arg1){
      Controller.notifyOutboxHandlers(code, arg1, -1, (Bundle)null);
   }
   
   public static final void notifyOutboxHandlers(int code, int arg1 , int arg2){
      Controller.notifyOutboxHandlers(code, arg1, arg2, (Bundle)null);
   }
   
   public static final void notifyOutboxHandlers(int code, Bundle data){
      Controller.notifyOutboxHandlers(code, -1, -1, data);
   }
   
   /**
    * The key-value pairs are turned into a Bundle by AmountFormatter.toBundle before the fan-out.
    */
   public static final void notifyOutboxHandlers(int messageType , int arg1, int arg2, Object...keyPairs){
      Controller.notifyOutboxHandlers(messageType, arg1, arg2, AmountFormatter.toBundle(keyPairs));
   }
   
   public static final synchronized void notifyOutboxHandlers(int type, int arg1,int arg2, Bundle data){
      if(!outboxHandlers.isEmpty()){
         // handlers are registered per hundreds group of the message code
         int mod = type % 10000;
         mod /= 100;
         mod *= 100;
         for (MenuHandler handler : (List<MenuHandler>) outboxHandlers) {
            // A handler in group 1000000 receives every code.
            if (handler.group == mod || handler.group == 1000000) {
               // sendToTarget queues the message on the handler's looper, so each callback runs
               // later on that handler's thread, not on the caller's.
               Message.obtain(handler, type, arg1, arg2, data).sendToTarget();
            }
         }
      }
   }
   
   /**
    * The cached pool starts a new thread when none is idle, so tasks are not queued behind one
    * another.
    */
   public static void run(Runnable task){
      Controller.threadPool.execute(task);
   }
   
   
}
