/*
 * Maps integer action ids to Action subclasses through a static table of ActionEntry records.
 * findAction scans the table in order and creates the matching class the first time one of its ids
 * is requested. It caches that instance in the entry, so each later lookup of any id in the same
 * entry returns the same object. Before returning, it stamps the requested id onto that object, so
 * the instance always carries the id of the latest lookup.
 */
package com.brarovik.fuyou.action;

import android.util.Log;

import com.brarovik.fuyou.action.confirm.AmountConfirmAction;
import com.brarovik.fuyou.action.confirm.AuthConfirmAction;
import com.brarovik.fuyou.action.confirm.BankCardHomeAction;
import com.brarovik.fuyou.action.confirm.CardMismatchAction;
import com.brarovik.fuyou.action.confirm.CardPromptAction;
import com.brarovik.fuyou.action.confirm.CardReadAction;
import com.brarovik.fuyou.action.confirm.CardSwipePromptAction;
import com.brarovik.fuyou.action.confirm.DeviceInfoAction;
import com.brarovik.fuyou.action.confirm.ErrorAction;
import com.brarovik.fuyou.action.confirm.IdCheckAction;
import com.brarovik.fuyou.action.confirm.PartialPrintAction;
import com.brarovik.fuyou.action.confirm.PendingTransAction;
import com.brarovik.fuyou.action.confirm.PinBypassAction;
import com.brarovik.fuyou.action.confirm.ShowNoticeAction;
import com.brarovik.fuyou.action.confirm.TotalsAction;
import com.brarovik.fuyou.action.confirm.TransListAction;
import com.brarovik.fuyou.action.confirm.TransRecordAction;
import com.brarovik.fuyou.action.confirm.TransResultAction;
import com.brarovik.fuyou.action.confirm.TransReviewAction;
import com.brarovik.fuyou.action.confirm.TransStartAction;
import com.brarovik.fuyou.action.confirm.TvrTsiAction;
import com.brarovik.fuyou.action.confirm.UnpaidAmountAction;
import com.brarovik.fuyou.action.online.ClearLogAction;
import com.brarovik.fuyou.action.online.EmvProcessAction;
import com.brarovik.fuyou.action.online.PinEntryAction;
import com.brarovik.fuyou.action.online.ProcessOnline;
import com.brarovik.fuyou.action.online.ReadCardAction;
import com.brarovik.fuyou.action.trans.PrintReceiptAction;
import com.brarovik.fuyou.action.trans.SaveTransactionAction;
import com.brarovik.fuyou.action.input.AltPinConfirmAction;
import com.brarovik.fuyou.action.input.AltPinSetAction;
import com.brarovik.fuyou.action.input.AmountCheckAction;
import com.brarovik.fuyou.action.input.AmountEntryAction;
import com.brarovik.fuyou.action.input.CardSwipeAction;
import com.brarovik.fuyou.action.input.ChannelInputAction;
import com.brarovik.fuyou.action.input.ConfirmEntryAction;
import com.brarovik.fuyou.action.input.ExpirationInputAction;
import com.brarovik.fuyou.action.input.ExpiryDateAction;
import com.brarovik.fuyou.action.input.FieldEntryAction;
import com.brarovik.fuyou.action.input.FieldInputAction;
import com.brarovik.fuyou.action.input.InputNumberAction;
import com.brarovik.fuyou.action.input.IntegerInputAction;
import com.brarovik.fuyou.action.input.KeyPasswordAction;
import com.brarovik.fuyou.action.input.MerchantCodeAction;
import com.brarovik.fuyou.action.input.MobileNumberAction;
import com.brarovik.fuyou.action.input.NewPinEntryAction;
import com.brarovik.fuyou.action.input.NoteInputAction;
import com.brarovik.fuyou.action.input.OperatorPinAction;
import com.brarovik.fuyou.action.input.ParamPasswordAction;
import com.brarovik.fuyou.action.input.PasswordPromptAction;
import com.brarovik.fuyou.action.input.PhoneNumberAction;
import com.brarovik.fuyou.action.input.PinConfirmAction;
import com.brarovik.fuyou.action.input.PinRecheckAction;
import com.brarovik.fuyou.action.input.PinSetAction;
import com.brarovik.fuyou.action.input.PinSetConfirmAction;
import com.brarovik.fuyou.action.input.PinVerifyAction;
import com.brarovik.fuyou.action.input.ReceiptNumberAction;
import com.brarovik.fuyou.action.input.ReferenceInputAction;
import com.brarovik.fuyou.action.input.RemarkInputAction;
import com.brarovik.fuyou.action.input.SecurityCodeAction;
import com.brarovik.fuyou.action.input.SettlementCheckAction;
import com.brarovik.fuyou.action.input.TipAmountAction;
import com.brarovik.fuyou.action.input.TipInputAction;
import com.brarovik.fuyou.action.input.TipPercentAction;
import com.brarovik.fuyou.action.input.TraceNumberAction;
import com.brarovik.fuyou.action.input.TransactionCheckAction;
import com.brarovik.fuyou.action.menu.AccountMenuAction;
import com.brarovik.fuyou.action.menu.CardBrandMenuAction;
import com.brarovik.fuyou.action.menu.EmvCandidateMenuAction;
import com.brarovik.fuyou.action.menu.IdCardTypeMenuAction;
import com.brarovik.fuyou.action.menu.PaymentTypeMenuAction;
import com.brarovik.fuyou.action.menu.PointsMenuAction;
import com.brarovik.fuyou.action.menu.PosMenuAction;
import com.brarovik.fuyou.action.input.DefaultInputAction;
import com.brarovik.fuyou.action.input.MasterKeyInputAction;
import com.brarovik.fuyou.action.input.SlipHeadSettingAction;
import com.brarovik.fuyou.action.input.TerminalParamAction;
import com.brarovik.fuyou.action.option.ConfirmOptionAction;
import com.brarovik.fuyou.action.optionselect.TransactionOptionAction;
import com.brarovik.fuyou.action.switchsettings.ConnectionOptionAction;
import com.brarovik.fuyou.action.switchsettings.SignatureHeaderAction;

public class ActionRegistry {

	/**
	 * Tag used only for the log message written when an action class cannot be created.
	 */
	private static final String logTag = ActionRegistry.class.getSimpleName();

	/**
	 * Entries are not sorted, and lookup is a linear scan over every entry and then every id
	 * inside it, so the first entry listing an id wins. An entry with several ids, such as
	 * TransactionOptionAction with eight, serves all of them with one shared instance. Two
	 * different classes have the simple name TerminalParamAction: the amountsettings one is
	 * written fully qualified and the imported input one is not. Moving an id between them changes
	 * which class handles it. actionInstance starts null for each entry and is filled by
	 * findAction.
	 */
	private static final ActionEntry actionTable[] = { //
			new ActionEntry(ClearLogAction.class, 1320),
			new ActionEntry(AmountConfirmAction.class, 1),
			new ActionEntry(ShowNoticeAction.class, 1430),
			new ActionEntry(PinBypassAction.class, 1440),
			new ActionEntry(CardMismatchAction.class, 2),
			new ActionEntry(IdCheckAction.class, 1460),
			new ActionEntry(AccountMenuAction.class, 1470),
			new ActionEntry(PartialPrintAction.class, 1480),
			new ActionEntry(AuthConfirmAction.class, 1490),
			new ActionEntry(BankCardHomeAction.class, 1620),
			new ActionEntry(RemarkInputAction.class, 2110),
			new ActionEntry(AmountEntryAction.class, 2120),
			new ActionEntry(NewPinEntryAction.class, 2130),
			new ActionEntry(PinSetConfirmAction.class, 2140),
			new ActionEntry(PinRecheckAction.class, 3),
			new ActionEntry(ExpiryDateAction.class, 4),
			new ActionEntry(IntegerInputAction.class, 6),
			new ActionEntry(ChannelInputAction.class, 2190),
			new ActionEntry(NoteInputAction.class, 2180),
			new ActionEntry(InputNumberAction.class, 5),
			new ActionEntry(ReceiptNumberAction.class, 2220),
			new ActionEntry(TraceNumberAction.class, 2230),
			new ActionEntry(ExpirationInputAction.class, 2240),
			new ActionEntry(TipPercentAction.class, 2250),
			new ActionEntry(MobileNumberAction.class, 2260),
			new ActionEntry(TransactionCheckAction.class, 2270),
			new ActionEntry(OperatorPinAction.class, 2280),
			new ActionEntry(ConfirmEntryAction.class, 2290),
			new ActionEntry(PasswordPromptAction.class, 2300),
			new ActionEntry(KeyPasswordAction.class, 2310),
			new ActionEntry(CardSwipeAction.class, 2320),
			new ActionEntry(PinEntryAction.class, 7),
			new ActionEntry(FieldInputAction.class, 8),
			new ActionEntry(FieldEntryAction.class, 2350),
			new ActionEntry(SecurityCodeAction.class, 2359),
			new ActionEntry(PinSetAction.class, 2360),
			new ActionEntry(PinConfirmAction.class, 2370),
			new ActionEntry(SettlementCheckAction.class, 2380),
			new ActionEntry(ParamPasswordAction.class, 2381),
			new ActionEntry(SaveTransactionAction.class, 2390),
			new ActionEntry(PhoneNumberAction.class, 2400),
			new ActionEntry(AltPinSetAction.class, 2410),
			new ActionEntry(AltPinConfirmAction.class, 2420),
			new ActionEntry(PinVerifyAction.class, 2430),
			new ActionEntry(ReferenceInputAction.class, 2440),
			new ActionEntry(TipAmountAction.class, 2450),
			new ActionEntry(TipInputAction.class, 9),
			new ActionEntry(AmountCheckAction.class, 11),
			new ActionEntry(MerchantCodeAction.class, 10),
			new ActionEntry(PrintReceiptAction.class, 2710),
			new ActionEntry(EmvProcessAction.class, 2810),
			new ActionEntry(ProcessOnline.class, 13),
			new ActionEntry(ReadCardAction.class, 2830),
			new ActionEntry(TransReviewAction.class, 3110),
			new ActionEntry(CardReadAction.class, 12),
			new ActionEntry(CardSwipePromptAction.class, 3350),
			new ActionEntry(CardPromptAction.class, 3370),
			new ActionEntry(PosMenuAction.class, 3520),
			new ActionEntry(PointsMenuAction.class, 3530),
			new ActionEntry(CardBrandMenuAction.class, 3540),
			new ActionEntry(EmvCandidateMenuAction.class, 3550),
			new ActionEntry(PaymentTypeMenuAction.class, 3560),
			new ActionEntry(IdCardTypeMenuAction.class, 3570),
			new ActionEntry(ErrorAction.class, 3820),
			new ActionEntry(TransResultAction.class, 3850),
			new ActionEntry(TransRecordAction.class, 3810),
			new ActionEntry(TvrTsiAction.class, 3830),
			new ActionEntry(TransListAction.class, 3840),
			new ActionEntry(PendingTransAction.class, 3310),
			new ActionEntry(TransStartAction.class, 15),
			new ActionEntry(TotalsAction.class, 14),
			new ActionEntry(UnpaidAmountAction.class, 3880),
			new ActionEntry(DeviceInfoAction.class, 3890),
			new ActionEntry(DefaultInputAction.class, 4220),
			new ActionEntry(MasterKeyInputAction.class, 4240),
			new ActionEntry(SignatureHeaderAction.class, 4400),
			new ActionEntry(SlipHeadSettingAction.class, 4410),
			new ActionEntry(TransactionOptionAction.class, //
					240, 230, 250, 270, 280, 260, 210, 220), //

			new ActionEntry(ConfirmOptionAction.class, //
					410, 400, 420), //

			new ActionEntry(com.brarovik.fuyou.action.amountsettings.TerminalParamAction.class, //
					4110, 4140, 4150, 4165, 4152, 4200, 4210, 4230, 4270, 4265,
					4280, 4310, 4380, 4470, 4160, 4500, 4530, 4540, 4542),

			new ActionEntry(TerminalParamAction.class, //
					4180, 4190, 4290, 4300, 4490, 4520), //

			new ActionEntry(ConnectionOptionAction.class, //
					4155, 4170, 4250, 4260, 4320, 4330, 4390, 4450, 4460, 4510, 4541), //
	};

	/**
	 * Example: findAction(4140) scans until it reaches the amountsettings TerminalParamAction
	 * entry, creates the instance if needed, sets its id to 4140 and returns it. A later
	 * findAction(4500) returns that same object with its id changed to 4500, which any earlier
	 * holder of it will also see. An id that no entry lists gives null.
	 */
	public static Action findAction(int actionId) {
		for (ActionEntry entry : ActionRegistry.actionTable) {
			for (int id : entry.actionIds) {
				if (id == actionId) {
					if (null == entry.actionInstance) {
						try {
							// Class.newInstance needs an accessible no-argument constructor. Any
							// Exception it throws is caught and logged, so the entry stays null
							// and creation is tried again on the next lookup of one of its ids.
							entry.actionInstance = (Action) entry.actionClass.newInstance();
						} catch (Exception e) {
							Log.e(logTag, "Failed to create Action: " + entry.actionClass.getName());
							e.printStackTrace();
						}
					}
					Action action = entry.actionInstance;
					if (null != action) {
						// The id is set on the shared instance on every call, not just when it is
						// first created.
						action.setId(actionId);
					}
					return action;
				}
			}
		}
		// Reached only after every id in every entry has been compared without a match.
		return null;
	}

}
