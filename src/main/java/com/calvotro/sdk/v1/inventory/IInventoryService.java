/*
 * Carries inventory operations (items, categories, modifier groups and modifiers, tax rates,
 * discounts and tags, plus tag links to items and printers) across an Android Binder boundary
 * under one descriptor string. A caller turns an IBinder into this interface with
 * Stub.asInterface. It gets back either the in-process Stub subclass itself or a Proxy that writes
 * each call's arguments into a Parcel and sends them under a numeric transaction code. On the
 * receiving side, Stub.onTransact reads the same fields in the same order, calls the implementing
 * method, and writes back the result followed by a ResultStatus. Every method reports its outcome
 * through that ResultStatus out-parameter, so the transaction codes and the field order on both
 * sides must stay in step.
 */
package com.calvotro.sdk.v1.inventory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.calvotro.sdk.v1.ResultStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The service implements this contract by extending Stub, and clients reach it through Proxy.
 * Every method takes a ResultStatus as its last argument. Across processes that status is never
 * sent but is filled from the reply. Each method can throw RemoteException when the underlying
 * Binder call fails.
 */
public interface IInventoryService extends IInterface {
  /**
   * Across processes the list is rebuilt from the reply. A null list from the implementation
   * reaches the caller as null, and an empty list stays empty.
   */
  List<Item> getItems(ResultStatus status) throws RemoteException;
  List<Item> getItemsWithCategories(ResultStatus status) throws RemoteException;
  /**
   * Ids travel as a plain string list, so the order and any duplicates produced by the
   * implementation reach the caller unchanged.
   */
  List<String> getItemIds(ResultStatus status) throws RemoteException;
  /**
   * A null return is carried as a 0 flag in the reply and reaches the caller as null. itemId may
   * itself be null, because writeString and readString carry null.
   */
  Item getItem(String itemId, ResultStatus status) throws RemoteException;
  Item getItemWithCategories(String itemId, ResultStatus status) throws RemoteException;
  /**
   * In-process, asInterface returns the Stub itself, so the implementation receives the caller's
   * own Item and ResultStatus objects instead of values rebuilt from a parcel.
   */
  Item createItem(Item item, ResultStatus status) throws RemoteException;
  /**
   * Apart from a thrown exception, the outcome of this void call reaches the caller only through
   * status.
   */
  void updateItem(Item item, ResultStatus status) throws RemoteException;
  void deleteItem(String itemId, ResultStatus status) throws RemoteException;
  List<CategoryDescription> getCategories(ResultStatus status) throws RemoteException;
  CategoryDescription createCategory(CategoryDescription category, ResultStatus status) throws RemoteException;
  void updateCategory(CategoryDescription category, ResultStatus status) throws RemoteException;
  void deleteCategory(String categoryId, ResultStatus status) throws RemoteException;
  void addItemToCategory(String itemId, String categoryId, ResultStatus status) throws RemoteException;
  void removeItemFromCategory(String itemId, String categoryId, ResultStatus status) throws RemoteException;
  /**
   * newLayoutPosition travels as a raw int with no range check in the transport. Any bounds rule
   * belongs to the implementation.
   */
  void moveItemInCategoryLayout(String itemId, String categoryId, int newLayoutPosition, ResultStatus status) throws RemoteException;
  List<ModifierGroup> getModifierGroups(ResultStatus status) throws RemoteException;
  ModifierGroup createModifierGroup(ModifierGroup modifierGroup, ResultStatus status) throws RemoteException;
  void updateModifierGroup(ModifierGroup modifierGroup, ResultStatus status) throws RemoteException;
  void deleteModifierGroup(String modifierGroupId, ResultStatus status) throws RemoteException;
  void assignModifierGroupToItem(String itemId, String modifierGroupId, ResultStatus status) throws RemoteException;
  void removeModifierGroupFromItem(String itemId, String modifierGroupId, ResultStatus status) throws RemoteException;
  List<Modifier> getModifiers(String modifierGroupId, ResultStatus status) throws RemoteException;
  /**
   * modifierGroupId is written before the Modifier, and the Stub reads them in that same order.
   */
  Modifier createModifier(String modifierGroupId, Modifier modifier, ResultStatus status) throws RemoteException;
  void updateModifier(Modifier modifier, ResultStatus status) throws RemoteException;
  void deleteModifier(String modifierId, ResultStatus status) throws RemoteException;
  List<TaxRate> getTaxRatesForItem(String itemId, ResultStatus status) throws RemoteException;
  /**
   * taxRateIds keeps its order and duplicates on the wire, and a null list reaches the
   * implementation as null.
   */
  void assignTaxRatesToItem(String itemId, List<String> taxRateIds, ResultStatus status) throws RemoteException;
  void removeTaxRatesFromItem(String itemId, List<String> taxRateIds, ResultStatus status) throws RemoteException;
  List<TaxRate> getTaxRates(ResultStatus status) throws RemoteException;
  TaxRate getTaxRate(String taxRateId, ResultStatus status) throws RemoteException;
  TaxRate createTaxRate(TaxRate taxRate, ResultStatus status) throws RemoteException;
  void updateTaxRate(TaxRate taxRate, ResultStatus status) throws RemoteException;
  void deleteTaxRate(String taxRateId, ResultStatus status) throws RemoteException;
  List<Discount> getDiscounts(ResultStatus status) throws RemoteException;
  Discount getDiscount(String discountId, ResultStatus status) throws RemoteException;
  Discount createDiscount(Discount discount, ResultStatus status) throws RemoteException;
  void updateDiscount(Discount discount, ResultStatus status) throws RemoteException;
  void deleteDiscount(String discountId, ResultStatus status) throws RemoteException;
  List<ModifierGroup> getModifierGroupsForItem(String itemId, ResultStatus status) throws RemoteException;
  List<Tag> getTags(ResultStatus status) throws RemoteException;
  Tag getTag(String tagId, ResultStatus status) throws RemoteException;
  Tag createTag(Tag tag, ResultStatus status) throws RemoteException;
  void updateTag(Tag tag, ResultStatus status) throws RemoteException;
  void deleteTag(String tagId, ResultStatus status) throws RemoteException;

  List<Tag> getTagsForItem(String itemId, ResultStatus status) throws RemoteException;
  void assignTagsToItem(String itemId, List<String> tagIds, ResultStatus status) throws RemoteException;
  void removeTagsFromItem(String itemId, List<String> tagIds, ResultStatus status) throws RemoteException;

  /**
   * Printer links reuse the same string-list transport as item links. printerId is carried as an
   * opaque string.
   */
  List<Tag> getTagsForPrinter(String printerId, ResultStatus status) throws RemoteException;
  void assignTagsToPrinter(String printerId, List<String> tagIds, ResultStatus status) throws RemoteException;
  void removeTagsFromPrinter(String printerId, List<String> tagIds, ResultStatus status) throws RemoteException;

  /**
   * The roles are reversed compared with assignTagsToItem: the single id names the tag and the
   * list holds item ids.
   */
  void assignItemsToTag(String tagId, List<String> itemIds, ResultStatus status) throws RemoteException;
  void removeItemsFromTag(String tagId, List<String> itemIds, ResultStatus status) throws RemoteException;
  /**
   * The order of modifierIds is the information this call carries, and it is written and read in
   * sequence. The Proxy names the same parameter orderedIds.
   */
  void updateModifierSortOrder(String modifierGroupId, List<String> modifierIds, ResultStatus status) throws RemoteException;

  /**
   * Server-side base class. A service subclasses it and implements the interface methods, and the
   * Binder framework hands incoming transactions to onTransact, which unpacks arguments and packs
   * replies. Because it extends Binder, the object itself can be handed out as the IBinder for
   * this interface.
   */
  public static abstract class Stub extends Binder implements IInventoryService
  {
    /**
     * The token is checked at the start of every numbered transaction and registered by the
     * constructor. Proxy repeats the same text as a literal, so both must change together or every
     * call fails the token check.
     */
    private static final String DESCRIPTOR = "com.calvotro.sdk.v1.inventory.IInventoryService";

    /**
     * There is one code per method, numbered 1 to 53 in declaration order. onTransact's cases and
     * each Proxy transact call use the same numbers as literals, not these constants. A
     * renumbering must therefore be made in all three places, and client and service must agree on
     * it.
     */
    static final int TRANSACTION_getItems = 1;
    static final int TRANSACTION_getItemsWithCategories = 2;
    static final int TRANSACTION_getItemIds = 3;
    static final int TRANSACTION_getItem = 4;
    static final int TRANSACTION_getItemWithCategories = 5;
    static final int TRANSACTION_createItem = 6;
    static final int TRANSACTION_updateItem = 7;
    static final int TRANSACTION_deleteItem = 8;
    static final int TRANSACTION_getCategories = 9;
    static final int TRANSACTION_createCategory = 10;
    static final int TRANSACTION_updateCategory = 11;
    static final int TRANSACTION_deleteCategory = 12;
    static final int TRANSACTION_addItemToCategory = 13;
    static final int TRANSACTION_removeItemFromCategory = 14;
    static final int TRANSACTION_moveItemInCategoryLayout = 15;
    static final int TRANSACTION_getModifierGroups = 16;
    static final int TRANSACTION_createModifierGroup = 17;
    static final int TRANSACTION_updateModifierGroup = 18;
    static final int TRANSACTION_deleteModifierGroup = 19;
    static final int TRANSACTION_assignModifierGroupToItem = 20;
    static final int TRANSACTION_removeModifierGroupFromItem = 21;
    static final int TRANSACTION_getModifiers = 22;
    static final int TRANSACTION_createModifier = 23;
    static final int TRANSACTION_updateModifier = 24;
    static final int TRANSACTION_deleteModifier = 25;
    static final int TRANSACTION_getTaxRatesForItem = 26;
    static final int TRANSACTION_assignTaxRatesToItem = 27;
    static final int TRANSACTION_removeTaxRatesFromItem = 28;
    static final int TRANSACTION_getTaxRates = 29;
    static final int TRANSACTION_getTaxRate = 30;
    static final int TRANSACTION_createTaxRate = 31;
    static final int TRANSACTION_updateTaxRate = 32;
    static final int TRANSACTION_deleteTaxRate = 33;
    static final int TRANSACTION_getDiscounts = 34;
    static final int TRANSACTION_getDiscount = 35;
    static final int TRANSACTION_createDiscount = 36;
    static final int TRANSACTION_updateDiscount = 37;
    static final int TRANSACTION_deleteDiscount = 38;
    static final int TRANSACTION_getModifierGroupsForItem = 39;
    static final int TRANSACTION_getTags = 40;
    static final int TRANSACTION_getTag = 41;
    static final int TRANSACTION_createTag = 42;
    static final int TRANSACTION_updateTag = 43;
    static final int TRANSACTION_deleteTag = 44;
    static final int TRANSACTION_getTagsForItem = 45;
    static final int TRANSACTION_assignTagsToItem = 46;
    static final int TRANSACTION_removeTagsFromItem = 47;
    static final int TRANSACTION_getTagsForPrinter = 48;
    static final int TRANSACTION_assignTagsToPrinter = 49;
    static final int TRANSACTION_removeTagsFromPrinter = 50;
    static final int TRANSACTION_assignItemsToTag = 51;
    static final int TRANSACTION_removeItemsFromTag = 52;
    static final int TRANSACTION_updateModifierSortOrder = 53;

    /**
     * The constructor only registers the interface, and subclasses supply all behaviour.
     */
    public Stub()
    {
      // attachInterface registers this object under DESCRIPTOR, so that queryLocalInterface in
      // asInterface finds it and same-process callers skip parceling entirely.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, and returns the local Stub when the binder was registered
     * under DESCRIPTOR in this process. Otherwise it returns a new Proxy wrapping the binder. A
     * fresh Proxy is created on each call and none is cached.
     */
    public static IInventoryService asInterface(IBinder obj)
    {
      // A null binder yields a null interface instead of a Proxy around nothing, so callers must
      // check the result.
      if (obj == null) {
        return null;
      }
      // queryLocalInterface returns only what attachInterface registered for this descriptor. A
      // binder from another process has nothing registered, so it gives null here.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The instanceof test guards the cast in case a different object was attached under the same
      // descriptor string.
      if ((iin != null) && ((iin instanceof IInventoryService))) {
        return (IInventoryService)iin;
      }
      // From here on, every method call on the returned object goes through transact and parcels.
      return new IInventoryService.Stub.Proxy(obj);
    }

    /**
     * The Stub is its own Binder, so asBinder returns this object.
     */
    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Dispatches on code. Each numbered case checks the token, reads arguments in the order the
     * matching Proxy method wrote them, and creates a fresh ResultStatus for the implementation to
     * fill. It then calls the method and writes the no-exception header, any result, the int 1 and
     * the status. Returning true marks the transaction as handled.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // If an implementing method throws, the case stops before writeNoException, so the reply
      // carries neither a result nor the status.
      switch (code)
      {
      // This code is answered before any token check by writing the descriptor, which lets a
      // caller ask which interface the binder serves. The data parcel is not read.
      case 1598968902:
        reply.writeString(DESCRIPTOR);
        return true;
      // getItems carries no arguments beyond the token. No status is read from data because the
      // Proxy never writes one, so the implementation always starts from a new ResultStatus.
      case 1:
      {
        // enforceInterface reads the token the Proxy wrote first and throws if it differs from
        // DESCRIPTOR. The implementation is then never reached.
        data.enforceInterface(DESCRIPTOR);
        // This object is local to the transaction, and it reaches the client only through the
        // writeToParcel call at the end of the case.
        ResultStatus _arg1 = new ResultStatus();
        List<Item> _result = getItems(_arg1);
        // The no-exception header must come first, because the Proxy's readException consumes it
        // before anything else.
        reply.writeNoException();
        // A null list is written as a negative count, which createTypedArrayList on the client
        // turns back into null.
        reply.writeTypedList(_result);
        // The constant 1 is the presence marker the Proxy tests before reading the status. Because
        // it is always 1 here, a Proxy caller always gets its status filled, and that status
        // object must therefore be non-null.
        reply.writeInt(1);
        // The status goes last so that it follows the result in the reply, which is the order the
        // Proxy reads.
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // Same wire layout as getItems. Which list the client receives depends only on the code
      // selecting getItemsWithCategories.
      case 2:
      {
        data.enforceInterface(DESCRIPTOR);
        ResultStatus _arg1 = new ResultStatus();
        List<Item> _result = getItemsWithCategories(_arg1);
        reply.writeNoException();
        reply.writeTypedList(_result);
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // Ids are written with writeStringList: a count followed by each string, or a negative count
      // for a null list.
      case 3:
      {
        data.enforceInterface(DESCRIPTOR);
        ResultStatus _arg1 = new ResultStatus();
        List<String> _result = getItemIds(_arg1);
        reply.writeNoException();
        reply.writeStringList(_result);
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // getItem reads one string argument, which is null if the Proxy wrote null.
      case 4:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        Item _result = getItem(_arg0, _arg1);
        reply.writeNoException();
        // A nullable result is prefixed with 1 when present and 0 when null. For example, if the
        // implementation returns null for id "X", the reply is header, 0, 1, status, and the Proxy
        // returns null while still filling its status.
        if (_result != null)
        {
          reply.writeInt(1);
          // Results are written with flags 1, while the Proxy writes its arguments with 0. What
          // that changes depends on each type's writeToParcel.
          _result.writeToParcel(reply, 1);
        } else {
          reply.writeInt(0);
        }
        // The status is written in both branches, after either the result or its 0 flag, so the
        // client reads the result flag and then the status without branching on the outcome.
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // Same reply layout as getItem. Only the implementing method differs.
      case 5:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        Item _result = getItemWithCategories(_arg0, _arg1);
        reply.writeNoException();
        if (_result != null)
        {
          reply.writeInt(1);
          _result.writeToParcel(reply, 1);
        } else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // createItem receives its argument as a presence flag followed, if the flag is nonzero, by
      // the Item body read through Item.CREATOR. A 0 flag passes null to the implementation.
      case 6:
      {
        data.enforceInterface(DESCRIPTOR);
        Item _arg0;
        // Any nonzero flag counts as present, which matches the 1 the Proxy writes for a non-null
        // item.
        if (data.readInt() != 0)
        {
          _arg0 = (Item)Item.CREATOR.createFromParcel(data);
        } else
        {
          _arg0 = null;
        }
        ResultStatus _arg1 = new ResultStatus();
        // The created Item goes back with the same 1/0 presence flag as a lookup result, followed
        // by the status.
        Item _result = createItem(_arg0, _arg1);
        reply.writeNoException();
        if (_result != null)
        {
          reply.writeInt(1);
          _result.writeToParcel(reply, 1);
        } else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // updateItem decodes its argument the same way as createItem, but nothing is written between
      // the no-exception header and the status.
      case 7:
      {
        data.enforceInterface(DESCRIPTOR);
        Item _arg0;
        if (data.readInt() != 0)
        {
          _arg0 = (Item)Item.CREATOR.createFromParcel(data);
        } else
        {
          _arg0 = null;
        }
        ResultStatus _arg1 = new ResultStatus();
        updateItem(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // deleteItem takes one id string in and sends only the status back.
      case 8:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        deleteItem(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // Category listing uses the typed-list layout of getItems with CategoryDescription elements.
      case 9:
      {
        data.enforceInterface(DESCRIPTOR);
        ResultStatus _arg1 = new ResultStatus();
        List<CategoryDescription> _result = getCategories(_arg1);
        reply.writeNoException();
        reply.writeTypedList(_result);
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // createCategory takes a nullable CategoryDescription in and returns a nullable one, and
      // each is guarded by a presence flag.
      case 10:
      {
        data.enforceInterface(DESCRIPTOR);
        CategoryDescription _arg0;
        if (data.readInt() != 0)
        {
          _arg0 = (CategoryDescription)CategoryDescription.CREATOR.createFromParcel(data);
        } else
        {
          _arg0 = null;
        }
        ResultStatus _arg1 = new ResultStatus();
        CategoryDescription _result = createCategory(_arg0, _arg1);
        reply.writeNoException();
        if (_result != null)
        {
          reply.writeInt(1);
          _result.writeToParcel(reply, 1);
        } else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // updateCategory mirrors updateItem, with CategoryDescription as the parcel type.
      case 11:
      {
        data.enforceInterface(DESCRIPTOR);
        CategoryDescription _arg0;
        if (data.readInt() != 0)
        {
          _arg0 = (CategoryDescription)CategoryDescription.CREATOR.createFromParcel(data);
        } else
        {
          _arg0 = null;
        }
        ResultStatus _arg1 = new ResultStatus();
        updateCategory(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // deleteCategory takes a single id string and returns only the status.
      case 12:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        deleteCategory(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // addItemToCategory reads two strings, item id then category id. Both are plain strings, so
      // swapping the order on either side would pass the wrong ids without any error.
      case 13:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        addItemToCategory(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(1);
        _arg2.writeToParcel(reply, 1);
        return true;
      }
      // removeItemFromCategory uses the same item-then-category order as addItemToCategory.
      case 14:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        removeItemFromCategory(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(1);
        _arg2.writeToParcel(reply, 1);
        return true;
      }
      // Reads the item id, the category id and then the position int, in that order. The position
      // is passed through unchanged.
      case 15:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        int _arg2 = data.readInt();
        ResultStatus _arg3 = new ResultStatus();
        moveItemInCategoryLayout(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        reply.writeInt(1);
        _arg3.writeToParcel(reply, 1);
        return true;
      }
      // Modifier groups come back as a typed list, with a null list sent as a negative count.
      case 16:
      {
        data.enforceInterface(DESCRIPTOR);
        ResultStatus _arg1 = new ResultStatus();
        List<ModifierGroup> _result = getModifierGroups(_arg1);
        reply.writeNoException();
        reply.writeTypedList(_result);
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // createModifierGroup uses the flagged-parcelable layout for both its argument and its
      // result.
      case 17:
      {
        data.enforceInterface(DESCRIPTOR);
        ModifierGroup _arg0;
        if (data.readInt() != 0)
        {
          _arg0 = (ModifierGroup)ModifierGroup.CREATOR.createFromParcel(data);
        } else
        {
          _arg0 = null;
        }
        ResultStatus _arg1 = new ResultStatus();
        ModifierGroup _result = createModifierGroup(_arg0, _arg1);
        reply.writeNoException();
        if (_result != null)
        {
          reply.writeInt(1);
          _result.writeToParcel(reply, 1);
        } else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // updateModifierGroup takes a flagged ModifierGroup in and returns only the status.
      case 18:
      {
        data.enforceInterface(DESCRIPTOR);
        ModifierGroup _arg0;
        if (data.readInt() != 0)
        {
          _arg0 = (ModifierGroup)ModifierGroup.CREATOR.createFromParcel(data);
        } else
        {
          _arg0 = null;
        }
        ResultStatus _arg1 = new ResultStatus();
        updateModifierGroup(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // deleteModifierGroup takes one id string in and returns only the status.
      case 19:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        deleteModifierGroup(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // The item id is read before the modifier group id, which matches the Proxy's write order.
      case 20:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        assignModifierGroupToItem(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(1);
        _arg2.writeToParcel(reply, 1);
        return true;
      }
      // Uses the same item-then-group string order as assignModifierGroupToItem.
      case 21:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        removeModifierGroupFromItem(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(1);
        _arg2.writeToParcel(reply, 1);
        return true;
      }
      // The group id chooses which modifiers the implementation returns. The reply is a typed list
      // followed by the status.
      case 22:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        List<Modifier> _result = getModifiers(_arg0, _arg1);
        reply.writeNoException();
        reply.writeTypedList(_result);
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // createModifier is the only create call with an extra leading argument. The group id string
      // is read before the flagged Modifier, so the Proxy must write them in that order.
      case 23:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        Modifier _arg1;
        if (data.readInt() != 0)
        {
          _arg1 = (Modifier)Modifier.CREATOR.createFromParcel(data);
        } else
        {
          _arg1 = null;
        }
        ResultStatus _arg2 = new ResultStatus();
        Modifier _result = createModifier(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if (_result != null)
        {
          reply.writeInt(1);
          _result.writeToParcel(reply, 1);
        } else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, 1);
        return true;
      }
      // updateModifier takes only the flagged Modifier and no group id, unlike createModifier.
      case 24:
      {
        data.enforceInterface(DESCRIPTOR);
        Modifier _arg0;
        if (data.readInt() != 0)
        {
          _arg0 = (Modifier)Modifier.CREATOR.createFromParcel(data);
        } else
        {
          _arg0 = null;
        }
        ResultStatus _arg1 = new ResultStatus();
        updateModifier(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // deleteModifier takes a single id string and returns only the status.
      case 25:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        deleteModifier(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // Returns the tax rates for one item as a typed list after the header.
      case 26:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        List<TaxRate> _result = getTaxRatesForItem(_arg0, _arg1);
        reply.writeNoException();
        reply.writeTypedList(_result);
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // createStringArrayList rebuilds the id list from the written count and strings, or yields
      // null when the Proxy passed a null list.
      case 27:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        ResultStatus _arg2 = new ResultStatus();
        assignTaxRatesToItem(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(1);
        _arg2.writeToParcel(reply, 1);
        return true;
      }
      // Same id-then-list layout as assignTaxRatesToItem.
      case 28:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        ResultStatus _arg2 = new ResultStatus();
        removeTaxRatesFromItem(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(1);
        _arg2.writeToParcel(reply, 1);
        return true;
      }
      // Returns all tax rates as a typed list, followed by the status.
      case 29:
      {
        data.enforceInterface(DESCRIPTOR);
        ResultStatus _arg1 = new ResultStatus();
        List<TaxRate> _result = getTaxRates(_arg1);
        reply.writeNoException();
        reply.writeTypedList(_result);
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // Looks up a single tax rate, and the result may be null, carried as a 0 flag.
      case 30:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        TaxRate _result = getTaxRate(_arg0, _arg1);
        reply.writeNoException();
        if (_result != null)
        {
          reply.writeInt(1);
          _result.writeToParcel(reply, 1);
        } else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // createTaxRate takes a flagged TaxRate in and returns one out.
      case 31:
      {
        data.enforceInterface(DESCRIPTOR);
        TaxRate _arg0;
        if (data.readInt() != 0)
        {
          _arg0 = (TaxRate)TaxRate.CREATOR.createFromParcel(data);
        } else
        {
          _arg0 = null;
        }
        ResultStatus _arg1 = new ResultStatus();
        TaxRate _result = createTaxRate(_arg0, _arg1);
        reply.writeNoException();
        if (_result != null)
        {
          reply.writeInt(1);
          _result.writeToParcel(reply, 1);
        } else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // updateTaxRate takes a flagged TaxRate in and returns only the status.
      case 32:
      {
        data.enforceInterface(DESCRIPTOR);
        TaxRate _arg0;
        if (data.readInt() != 0)
        {
          _arg0 = (TaxRate)TaxRate.CREATOR.createFromParcel(data);
        } else
        {
          _arg0 = null;
        }
        ResultStatus _arg1 = new ResultStatus();
        updateTaxRate(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // deleteTaxRate takes an id string in and returns only the status.
      case 33:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        deleteTaxRate(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // Returns all discounts as a typed list.
      case 34:
      {
        data.enforceInterface(DESCRIPTOR);
        ResultStatus _arg1 = new ResultStatus();
        List<Discount> _result = getDiscounts(_arg1);
        reply.writeNoException();
        reply.writeTypedList(_result);
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // Looks up a single discount, and a null result becomes a 0 flag.
      case 35:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        Discount _result = getDiscount(_arg0, _arg1);
        reply.writeNoException();
        if (_result != null)
        {
          reply.writeInt(1);
          _result.writeToParcel(reply, 1);
        } else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // createDiscount takes a flagged Discount in and returns one out.
      case 36:
      {
        data.enforceInterface(DESCRIPTOR);
        Discount _arg0;
        if (data.readInt() != 0)
        {
          _arg0 = (Discount)Discount.CREATOR.createFromParcel(data);
        } else
        {
          _arg0 = null;
        }
        ResultStatus _arg1 = new ResultStatus();
        Discount _result = createDiscount(_arg0, _arg1);
        reply.writeNoException();
        if (_result != null)
        {
          reply.writeInt(1);
          _result.writeToParcel(reply, 1);
        } else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // updateDiscount takes a flagged Discount in and returns only the status.
      case 37:
      {
        data.enforceInterface(DESCRIPTOR);
        Discount _arg0;
        if (data.readInt() != 0)
        {
          _arg0 = (Discount)Discount.CREATOR.createFromParcel(data);
        } else
        {
          _arg0 = null;
        }
        ResultStatus _arg1 = new ResultStatus();
        updateDiscount(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // deleteDiscount takes an id string in and returns only the status.
      case 38:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        deleteDiscount(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // Returns the modifier groups linked to one item as a typed list. This code comes after the
      // discount codes rather than beside the other modifier-group codes, so code numbers do not
      // follow topic grouping.
      case 39:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        List<ModifierGroup> _result = getModifierGroupsForItem(_arg0, _arg1);
        reply.writeNoException();
        reply.writeTypedList(_result);
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // Returns all tags as a typed list.
      case 40:
      {
        data.enforceInterface(DESCRIPTOR);
        ResultStatus _arg1 = new ResultStatus();
        List<Tag> _result = getTags(_arg1);
        reply.writeNoException();
        reply.writeTypedList(_result);
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // Looks up a single tag, with a flagged result that may be null.
      case 41:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        Tag _result = getTag(_arg0, _arg1);
        reply.writeNoException();
        if (_result != null)
        {
          reply.writeInt(1);
          _result.writeToParcel(reply, 1);
        } else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // createTag takes a flagged Tag in and returns one out.
      case 42:
      {
        data.enforceInterface(DESCRIPTOR);
        Tag _arg0;
        if (data.readInt() != 0)
        {
          _arg0 = (Tag)Tag.CREATOR.createFromParcel(data);
        } else
        {
          _arg0 = null;
        }
        ResultStatus _arg1 = new ResultStatus();
        Tag _result = createTag(_arg0, _arg1);
        reply.writeNoException();
        if (_result != null)
        {
          reply.writeInt(1);
          _result.writeToParcel(reply, 1);
        } else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // updateTag takes a flagged Tag in and returns only the status.
      case 43:
      {
        data.enforceInterface(DESCRIPTOR);
        Tag _arg0;
        if (data.readInt() != 0)
        {
          _arg0 = (Tag)Tag.CREATOR.createFromParcel(data);
        } else
        {
          _arg0 = null;
        }
        ResultStatus _arg1 = new ResultStatus();
        updateTag(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // deleteTag takes an id string in and returns only the status.
      case 44:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        deleteTag(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // Returns the tags linked to one item as a typed list.
      case 45:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        List<Tag> _result = getTagsForItem(_arg0, _arg1);
        reply.writeNoException();
        reply.writeTypedList(_result);
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // Reads the item id first, then the tag id list, which matches the Proxy.
      case 46:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        ResultStatus _arg2 = new ResultStatus();
        assignTagsToItem(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(1);
        _arg2.writeToParcel(reply, 1);
        return true;
      }
      // Same item-then-tags layout as assignTagsToItem, used for removing links.
      case 47:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        ResultStatus _arg2 = new ResultStatus();
        removeTagsFromItem(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(1);
        _arg2.writeToParcel(reply, 1);
        return true;
      }
      // Returns the tags linked to one printer, keyed by a plain id string.
      case 48:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        List<Tag> _result = getTagsForPrinter(_arg0, _arg1);
        reply.writeNoException();
        reply.writeTypedList(_result);
        reply.writeInt(1);
        _arg1.writeToParcel(reply, 1);
        return true;
      }
      // Reads the printer id, then the tag id list.
      case 49:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        ResultStatus _arg2 = new ResultStatus();
        assignTagsToPrinter(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(1);
        _arg2.writeToParcel(reply, 1);
        return true;
      }
      // Same printer-then-tags layout as assignTagsToPrinter.
      case 50:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        ResultStatus _arg2 = new ResultStatus();
        removeTagsFromPrinter(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(1);
        _arg2.writeToParcel(reply, 1);
        return true;
      }
      // Here the single id is the tag and the list holds item ids, the reverse of the item-tag
      // cases above. Both sides must keep that role order.
      case 51:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        ResultStatus _arg2 = new ResultStatus();
        assignItemsToTag(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(1);
        _arg2.writeToParcel(reply, 1);
        return true;
      }
      // Same tag-then-items layout as assignItemsToTag.
      case 52:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        ResultStatus _arg2 = new ResultStatus();
        removeItemsFromTag(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(1);
        _arg2.writeToParcel(reply, 1);
        return true;
      }
      // Reads the group id, then the modifier id list. The list's order is handed to the
      // implementation as received.
      case 53:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        ResultStatus _arg2 = new ResultStatus();
        updateModifierSortOrder(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(1);
        _arg2.writeToParcel(reply, 1);
        return true;
      }
      }
      // Codes not matched above go to Binder's default handling, which never reaches these
      // interface methods.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Client-side implementation used when the binder lives in another process. Each method
     * marshals its arguments, calls transact with the matching code, and then unmarshals the reply
     * in the fixed order: header, result, status marker, status.
     */
    private static class Proxy
      implements IInventoryService
    {
      /**
       * This is the remote binder that every call goes through. It is set once in the constructor
       * and never changed.
       */
      private IBinder mRemote;

      /**
       * Created by asInterface once no local Stub was found for the binder.
       */
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      /**
       * Returns the wrapped remote binder rather than the Proxy, so two Proxies over the same
       * binder give the same asBinder result.
       */
      public IBinder asBinder()
      {
        return this.mRemote;
      }

      /**
       * Repeats the descriptor literal rather than reading Stub.DESCRIPTOR, and it must match the
       * token the service enforces.
       */
      public String getInterfaceDescriptor()
      {
        return "com.calvotro.sdk.v1.inventory.IInventoryService";
      }

      /**
       * getItems takes request and reply parcels from the pool, writes only the token, and
       * transacts code 1, then reads the list and the status. Both parcels are recycled in finally
       * even when transact or readException throws.
       */
      public List<Item> getItems(ResultStatus status) throws RemoteException
      {
        // Parcel.obtain draws from a shared pool, which is why each parcel here is recycled
        // exactly once and never used after that.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          // The token must be the first thing written, because enforceInterface on the service
          // reads it first.
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          // No flags are set, so the call is not one-way. transact returns once the service has
          // written the reply, which is read immediately afterwards.
          this.mRemote.transact(1, _data, _reply, 0);
          // readException rethrows an exception the service recorded in place of the no-exception
          // header. In that case the result and status are never read, and the caller's status
          // keeps its old contents.
          _reply.readException();
          // The list uses a raw ArrayList type with elements built by Item.CREATOR, and a negative
          // count in the reply gives null.
          ArrayList _result = _reply.createTypedArrayList(Item.CREATOR);
          // A Stub-based service always writes 1 here, so status is always filled and must be
          // non-null. A 0 marker would leave the caller's status untouched.
          int _status = _reply.readInt();
          if (_status != 0) {
            // readFromParcel fills the caller's own ResultStatus, which is how the out-parameter
            // gets its value across processes.
            status.readFromParcel(_reply);
          }
          // _result is a list built separately from the reply, so recycling the parcels in finally
          // does not affect it.
          return _result;
        } finally {
          // The reply is recycled before the request. Neither parcel may be used after this point.
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Same sequence as getItems under code 2. Which list comes back is decided only by that
       * code.
       */
      public List<Item> getItemsWithCategories(ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          this.mRemote.transact(2, _data, _reply, 0);
          _reply.readException();
          ArrayList _result = _reply.createTypedArrayList(Item.CREATOR);
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Same sequence under code 3, reading the ids with createStringArrayList, which returns null
       * for a negative count.
       */
      public List<String> getItemIds(ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          this.mRemote.transact(3, _data, _reply, 0);
          _reply.readException();
          ArrayList _result = _reply.createStringArrayList();
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * getItem writes the token and then itemId, transacts code 4, and reads a presence flag
       * before deciding whether to build an Item.
       */
      public Item getItem(String itemId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(itemId);
          this.mRemote.transact(4, _data, _reply, 0);
          _reply.readException();
          // This flag matches the 1/0 the Stub writes. A null lookup result consumes only the
          // flag, so the next readInt lands on the status marker.
          Item _result = _reply.readInt() != 0 ? (Item)Item.CREATOR.createFromParcel(_reply) : null;
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Same as getItem under code 5.
       */
      public Item getItemWithCategories(String itemId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(itemId);
          this.mRemote.transact(5, _data, _reply, 0);
          _reply.readException();
          Item _result = _reply.readInt() != 0 ? (Item)Item.CREATOR.createFromParcel(_reply) : null;
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * createItem under code 6 writes the item behind a presence flag and reads the created Item
       * back the same way.
       */
      public Item createItem(Item item, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          // A null item is sent as a lone 0, which the Stub turns back into a null argument.
          if (item != null)
          {
            _data.writeInt(1);
            // Arguments are written with flags 0, whereas the Stub writes its results with 1.
            item.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          this.mRemote.transact(6, _data, _reply, 0);
          _reply.readException();
          Item _result = _reply.readInt() != 0 ? (Item)Item.CREATOR.createFromParcel(_reply) : null;
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * updateItem under code 7 writes a flagged item, and then only the status is read from the
       * reply.
       */
      public void updateItem(Item item, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          if (item != null)
          {
            _data.writeInt(1);
            item.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          this.mRemote.transact(7, _data, _reply, 0);
          _reply.readException();
          // With no result in this reply, the status marker is the first value after the header.
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * deleteItem under code 8 writes itemId and reads only the status back.
       */
      public void deleteItem(String itemId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(itemId);
          this.mRemote.transact(8, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * getCategories under code 9 reads a CategoryDescription list followed by the status.
       */
      public List<CategoryDescription> getCategories(ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          this.mRemote.transact(9, _data, _reply, 0);
          _reply.readException();
          ArrayList _result = _reply.createTypedArrayList(CategoryDescription.CREATOR);
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * createCategory under code 10 sends a flagged CategoryDescription and reads a flagged one
       * back, which is null when the flag is 0.
       */
      public CategoryDescription createCategory(CategoryDescription category, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          if (category != null)
          {
            _data.writeInt(1);
            category.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          this.mRemote.transact(10, _data, _reply, 0);
          _reply.readException();
          CategoryDescription _result = _reply.readInt() != 0 ? (CategoryDescription)CategoryDescription.CREATOR.createFromParcel(_reply) : null;
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * updateCategory under code 11 sends a flagged CategoryDescription and reads only the
       * status.
       */
      public void updateCategory(CategoryDescription category, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          if (category != null)
          {
            _data.writeInt(1);
            category.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          this.mRemote.transact(11, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * deleteCategory under code 12 sends the category id and reads only the status.
       */
      public void deleteCategory(String categoryId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(categoryId);
          this.mRemote.transact(12, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * addItemToCategory under code 13 writes itemId before categoryId, the order in which the
       * Stub reads them.
       */
      public void addItemToCategory(String itemId, String categoryId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(itemId);
          _data.writeString(categoryId);
          this.mRemote.transact(13, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * removeItemFromCategory under code 14 uses the same item-then-category argument order.
       */
      public void removeItemFromCategory(String itemId, String categoryId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(itemId);
          _data.writeString(categoryId);
          this.mRemote.transact(14, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * moveItemInCategoryLayout under code 15 writes the two ids and then the position int, in
       * the order the Stub reads them.
       */
      public void moveItemInCategoryLayout(String itemId, String categoryId, int newLayoutPosition, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(itemId);
          _data.writeString(categoryId);
          _data.writeInt(newLayoutPosition);
          this.mRemote.transact(15, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * getModifierGroups under code 16 reads a ModifierGroup list followed by the status.
       */
      public List<ModifierGroup> getModifierGroups(ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          this.mRemote.transact(16, _data, _reply, 0);
          _reply.readException();
          ArrayList _result = _reply.createTypedArrayList(ModifierGroup.CREATOR);
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * createModifierGroup under code 17 sends a flagged ModifierGroup and reads a flagged one
       * back.
       */
      public ModifierGroup createModifierGroup(ModifierGroup modifierGroup, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          if (modifierGroup != null)
          {
            _data.writeInt(1);
            modifierGroup.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          this.mRemote.transact(17, _data, _reply, 0);
          _reply.readException();
          ModifierGroup _result = _reply.readInt() != 0 ? (ModifierGroup)ModifierGroup.CREATOR.createFromParcel(_reply) : null;
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * updateModifierGroup under code 18 sends a flagged ModifierGroup and reads only the status.
       */
      public void updateModifierGroup(ModifierGroup modifierGroup, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          if (modifierGroup != null)
          {
            _data.writeInt(1);
            modifierGroup.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          this.mRemote.transact(18, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * deleteModifierGroup under code 19 sends the group id and reads only the status.
       */
      public void deleteModifierGroup(String modifierGroupId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(modifierGroupId);
          this.mRemote.transact(19, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * assignModifierGroupToItem under code 20 writes the item id first, then the group id.
       */
      public void assignModifierGroupToItem(String itemId, String modifierGroupId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(itemId);
          _data.writeString(modifierGroupId);
          this.mRemote.transact(20, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * removeModifierGroupFromItem under code 21 uses the same item-then-group order.
       */
      public void removeModifierGroupFromItem(String itemId, String modifierGroupId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(itemId);
          _data.writeString(modifierGroupId);
          this.mRemote.transact(21, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * getModifiers under code 22 sends the group id and reads a Modifier list back.
       */
      public List<Modifier> getModifiers(String modifierGroupId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(modifierGroupId);
          this.mRemote.transact(22, _data, _reply, 0);
          _reply.readException();
          ArrayList _result = _reply.createTypedArrayList(Modifier.CREATOR);
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * createModifier under code 23 writes the group id before the flagged Modifier, which
       * matches the Stub's read order.
       */
      public Modifier createModifier(String modifierGroupId, Modifier modifier, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(modifierGroupId);
          if (modifier != null)
          {
            _data.writeInt(1);
            modifier.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          this.mRemote.transact(23, _data, _reply, 0);
          _reply.readException();
          Modifier _result = _reply.readInt() != 0 ? (Modifier)Modifier.CREATOR.createFromParcel(_reply) : null;
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * updateModifier under code 24 sends only the flagged Modifier, with no group id.
       */
      public void updateModifier(Modifier modifier, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          if (modifier != null)
          {
            _data.writeInt(1);
            modifier.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          this.mRemote.transact(24, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * deleteModifier under code 25 sends the modifier id and reads only the status.
       */
      public void deleteModifier(String modifierId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(modifierId);
          this.mRemote.transact(25, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * getTaxRatesForItem under code 26 sends the item id and reads a TaxRate list back.
       */
      public List<TaxRate> getTaxRatesForItem(String itemId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(itemId);
          this.mRemote.transact(26, _data, _reply, 0);
          _reply.readException();
          ArrayList _result = _reply.createTypedArrayList(TaxRate.CREATOR);
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * assignTaxRatesToItem under code 27 uses writeStringList, which sends a count and each id,
       * or a negative count for a null list. The service rebuilds the list with
       * createStringArrayList.
       */
      public void assignTaxRatesToItem(String itemId, List<String> taxRateIds, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(itemId);
          _data.writeStringList(taxRateIds);
          this.mRemote.transact(27, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * removeTaxRatesFromItem under code 28 uses the same item-then-ids layout.
       */
      public void removeTaxRatesFromItem(String itemId, List<String> taxRateIds, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(itemId);
          _data.writeStringList(taxRateIds);
          this.mRemote.transact(28, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * getTaxRates under code 29 reads all tax rates as a typed list.
       */
      public List<TaxRate> getTaxRates(ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          this.mRemote.transact(29, _data, _reply, 0);
          _reply.readException();
          ArrayList _result = _reply.createTypedArrayList(TaxRate.CREATOR);
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * getTaxRate under code 30 sends the id and reads a flagged TaxRate that may be null.
       */
      public TaxRate getTaxRate(String taxRateId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(taxRateId);
          this.mRemote.transact(30, _data, _reply, 0);
          _reply.readException();
          TaxRate _result = _reply.readInt() != 0 ? (TaxRate)TaxRate.CREATOR.createFromParcel(_reply) : null;
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * createTaxRate under code 31 sends a flagged TaxRate and reads a flagged one back.
       */
      public TaxRate createTaxRate(TaxRate taxRate, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          if (taxRate != null)
          {
            _data.writeInt(1);
            taxRate.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          this.mRemote.transact(31, _data, _reply, 0);
          _reply.readException();
          TaxRate _result = _reply.readInt() != 0 ? (TaxRate)TaxRate.CREATOR.createFromParcel(_reply) : null;
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * updateTaxRate under code 32 sends a flagged TaxRate and reads only the status.
       */
      public void updateTaxRate(TaxRate taxRate, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          if (taxRate != null)
          {
            _data.writeInt(1);
            taxRate.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          this.mRemote.transact(32, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * deleteTaxRate under code 33 sends the id and reads only the status.
       */
      public void deleteTaxRate(String taxRateId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(taxRateId);
          this.mRemote.transact(33, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * getDiscounts under code 34 reads a Discount list followed by the status.
       */
      public List<Discount> getDiscounts(ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          this.mRemote.transact(34, _data, _reply, 0);
          _reply.readException();
          ArrayList _result = _reply.createTypedArrayList(Discount.CREATOR);
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * getDiscount under code 35 sends the id and reads a flagged Discount that may be null.
       */
      public Discount getDiscount(String discountId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(discountId);
          this.mRemote.transact(35, _data, _reply, 0);
          _reply.readException();
          Discount _result = _reply.readInt() != 0 ? (Discount)Discount.CREATOR.createFromParcel(_reply) : null;
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * createDiscount under code 36 sends a flagged Discount and reads a flagged one back.
       */
      public Discount createDiscount(Discount discount, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          if (discount != null)
          {
            _data.writeInt(1);
            discount.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          this.mRemote.transact(36, _data, _reply, 0);
          _reply.readException();
          Discount _result = _reply.readInt() != 0 ? (Discount)Discount.CREATOR.createFromParcel(_reply) : null;
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * updateDiscount under code 37 sends a flagged Discount and reads only the status.
       */
      public void updateDiscount(Discount discount, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          if (discount != null)
          {
            _data.writeInt(1);
            discount.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          this.mRemote.transact(37, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * deleteDiscount under code 38 sends the id and reads only the status.
       */
      public void deleteDiscount(String discountId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(discountId);
          this.mRemote.transact(38, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * getModifierGroupsForItem under code 39 sends the item id and reads a ModifierGroup list
       * back.
       */
      public List<ModifierGroup> getModifierGroupsForItem(String itemId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(itemId);
          this.mRemote.transact(39, _data, _reply, 0);
          _reply.readException();
          ArrayList _result = _reply.createTypedArrayList(ModifierGroup.CREATOR);
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * getTags under code 40 reads a Tag list followed by the status.
       */
      public List<Tag> getTags(ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          this.mRemote.transact(40, _data, _reply, 0);
          _reply.readException();
          ArrayList _result = _reply.createTypedArrayList(Tag.CREATOR);
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * getTag under code 41 sends the id and reads a flagged Tag that may be null.
       */
      public Tag getTag(String tagId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(tagId);
          this.mRemote.transact(41, _data, _reply, 0);
          _reply.readException();
          Tag _result = _reply.readInt() != 0 ? (Tag)Tag.CREATOR.createFromParcel(_reply) : null;
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * createTag under code 42 sends a flagged Tag and reads a flagged one back.
       */
      public Tag createTag(Tag tag, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          if (tag != null)
          {
            _data.writeInt(1);
            tag.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          this.mRemote.transact(42, _data, _reply, 0);
          _reply.readException();
          Tag _result = _reply.readInt() != 0 ? (Tag)Tag.CREATOR.createFromParcel(_reply) : null;
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * updateTag under code 43 sends a flagged Tag and reads only the status.
       */
      public void updateTag(Tag tag, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          if (tag != null)
          {
            _data.writeInt(1);
            tag.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          this.mRemote.transact(43, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * deleteTag under code 44 sends the id and reads only the status.
       */
      public void deleteTag(String tagId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(tagId);
          this.mRemote.transact(44, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * getTagsForItem under code 45 sends the item id and reads a Tag list back.
       */
      public List<Tag> getTagsForItem(String itemId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(itemId);
          this.mRemote.transact(45, _data, _reply, 0);
          _reply.readException();
          ArrayList _result = _reply.createTypedArrayList(Tag.CREATOR);
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * assignTagsToItem under code 46 writes the item id and then the tag ids, kept in the
       * caller's order.
       */
      public void assignTagsToItem(String itemId, List<String> tagIds, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(itemId);
          _data.writeStringList(tagIds);
          this.mRemote.transact(46, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * removeTagsFromItem under code 47 uses the same item-then-tags layout.
       */
      public void removeTagsFromItem(String itemId, List<String> tagIds, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(itemId);
          _data.writeStringList(tagIds);
          this.mRemote.transact(47, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * getTagsForPrinter under code 48 sends the printer id and reads a Tag list back.
       */
      public List<Tag> getTagsForPrinter(String printerId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(printerId);
          this.mRemote.transact(48, _data, _reply, 0);
          _reply.readException();
          ArrayList _result = _reply.createTypedArrayList(Tag.CREATOR);
          int _status = _reply.readInt();
          if (_status != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * assignTagsToPrinter under code 49 writes the printer id and then the tag ids.
       */
      public void assignTagsToPrinter(String printerId, List<String> tagIds, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(printerId);
          _data.writeStringList(tagIds);
          this.mRemote.transact(49, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * removeTagsFromPrinter under code 50 uses the same printer-then-tags layout.
       */
      public void removeTagsFromPrinter(String printerId, List<String> tagIds, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(printerId);
          _data.writeStringList(tagIds);
          this.mRemote.transact(50, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * assignItemsToTag under code 51 writes the tag id first and then the item ids, the reverse
       * of the item-tag calls.
       */
      public void assignItemsToTag(String tagId, List<String> itemIds, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(tagId);
          _data.writeStringList(itemIds);
          this.mRemote.transact(51, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * removeItemsFromTag under code 52 uses the same tag-then-items layout.
       */
      public void removeItemsFromTag(String tagId, List<String> itemIds, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(tagId);
          _data.writeStringList(itemIds);
          this.mRemote.transact(52, _data, _reply, 0);
          _reply.readException();
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * updateModifierSortOrder under code 53 writes the group id and then the ids in the caller's
       * order, which the service receives in the same sequence.
       */
      public void updateModifierSortOrder(String modifierGroupId, List<String> orderedIds, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.sdk.v1.inventory.IInventoryService");
          _data.writeString(modifierGroupId);
          _data.writeStringList(orderedIds);
          this.mRemote.transact(53, _data, _reply, 0);
          _reply.readException();
          // As in every other void call here, the marker directly follows the no-exception header.
          int _status = _reply.readInt();
          if (_status != 0)
            status.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
