/*
 * Defines the inventory calls a client makes over a Binder connection, together with the two
 * halves that carry them. Proxy turns each call into a parcel sent under a numbered transaction
 * code. Stub.onTransact reads that parcel back in the same order, calls the real implementation
 * and writes the reply. Stub.asInterface chooses the half a caller gets: the local Stub when the
 * binder belongs to this process, otherwise a Proxy around the remote binder. For every call the
 * server builds a fresh ResultStatus, lets the implementation fill it and sends it back after the
 * result, and the proxy copies it into the caller's object.
 */
package com.calvotro.sdk.v3.inventory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import com.calvotro.sdk.v1.ResultStatus;
import java.util.List;

/**
 * The engine's inventory service (v3): items, stock, categories, modifier groups and modifiers, tax rates, discounts, tags, item groups, attributes and options, each call filling in a ResultStatus.
 */
public interface IInventoryService extends IInterface {

  /**
   * Every method takes a ResultStatus as its last parameter. Through a Proxy, the caller's object
   * is filled from the reply, and a null status just skips that copy. Through the local Stub, it
   * is the same object the implementation writes to.
   */
  List<Item> getItems(ResultStatus status) throws RemoteException;
  List<Item> getItemsWithCategories(ResultStatus status) throws RemoteException;
  List<String> getItemIds(ResultStatus status) throws RemoteException;
  Item getItem(String itemId, ResultStatus status) throws RemoteException;
  Item getItemWithCategories(String itemId, ResultStatus status) throws RemoteException;
  Item createItem(Item item, ResultStatus status) throws RemoteException;
  void updateItem(Item item, ResultStatus status) throws RemoteException;
  void deleteItem(String itemId, ResultStatus status) throws RemoteException;
  /**
   * Stock can be set as a whole-number long here, or as a double through updateItemStockQuantity;
   * the two travel under separate codes with different reads.
   */
  void updateItemStock(String id, long quantity, ResultStatus status) throws RemoteException;
  void updateItemStockQuantity(String id, double quantity, ResultStatus status) throws RemoteException;
  void removeItemStock(String id, ResultStatus status) throws RemoteException;
  TaxRate getTaxRate(String taxRateId, ResultStatus status) throws RemoteException;
  List<TaxRate> getTaxRates(ResultStatus status) throws RemoteException;
  List<TaxRate> getTaxRatesForItem(String itemId, ResultStatus status) throws RemoteException;
  void assignTaxRatesToItem(String itemId, List<String> taxRateIds, ResultStatus status) throws RemoteException;
  void removeTaxRatesFromItem(String itemId, List<String> taxRateIds, ResultStatus status) throws RemoteException;
  /**
   * The order type id comes before the item id here, unlike the single-id item calls.
   */
  List<TaxRate> getTaxRatesExcludedForItem(String orderTypeId, String itemId, ResultStatus status) throws RemoteException;
  List<Modifier> getModifiers(String modifierGroupId, ResultStatus status) throws RemoteException;
  Modifier createModifier(String modifierGroupId, Modifier modifier, ResultStatus status) throws RemoteException;
  void updateModifier(Modifier modifier, ResultStatus status) throws RemoteException;
  void deleteModifier(String modifierId, ResultStatus status) throws RemoteException;
  /**
   * Reordering modifiers sends only ids, while updateModifierGroupSortOrders sends whole
   * ModifierGroup objects.
   */
  void updateModifierSortOrder(String modifierGroupId, List<String> modifierIds, ResultStatus status) throws RemoteException;
  List<Category> getCategories(ResultStatus status) throws RemoteException;
  Category createCategory(Category category, ResultStatus status) throws RemoteException;
  void updateCategory(Category category, ResultStatus status) throws RemoteException;
  void deleteCategory(String categoryId, ResultStatus status) throws RemoteException;
  List<ModifierGroup> getModifierGroups(ResultStatus status) throws RemoteException;
  ModifierGroup createModifierGroup(ModifierGroup modifierGroup, ResultStatus status) throws RemoteException;
  void updateModifierGroup(ModifierGroup modifierGroup, ResultStatus status) throws RemoteException;
  void updateModifierGroupSortOrders(List<ModifierGroup> modifierGroups, ResultStatus status) throws RemoteException;
  void deleteModifierGroup(String modifierGroupId, ResultStatus status) throws RemoteException;
  void addItemToCategory(String itemId, String categoryId, ResultStatus status) throws RemoteException;
  void removeItemFromCategory(String itemId, String categoryId, ResultStatus status) throws RemoteException;
  /**
   * The offset is an int passed through unchanged, negative values included; what it means is
   * decided by the implementation.
   */
  void moveItemInCategoryLayout(String itemId, String categoryId, int offset, ResultStatus status) throws RemoteException;
  /**
   * The modifier group id comes first and the item id second, the reverse of addItemToCategory.
   */
  void assignModifierGroupToItem(String modifierGroupId, String itemId, ResultStatus status) throws RemoteException;
  void removeModifierGroupFromItem(String modifierGroupId, String itemId, ResultStatus status) throws RemoteException;
  TaxRate createTaxRate(TaxRate taxRate, ResultStatus status) throws RemoteException;
  void updateTaxRate(TaxRate taxRate, ResultStatus status) throws RemoteException;
  void deleteTaxRate(String taxRateId, ResultStatus status) throws RemoteException;
  List<Discount> getDiscounts(ResultStatus status) throws RemoteException;
  Discount getDiscount(String discountId, ResultStatus status) throws RemoteException;
  Discount createDiscount(Discount discount, ResultStatus status) throws RemoteException;
  void updateDiscount(Discount discount, ResultStatus status) throws RemoteException;
  void deleteDiscount(String discountId, ResultStatus status) throws RemoteException;
  List<Tag> getTags(ResultStatus status) throws RemoteException;
  Tag getTag(String tagId, ResultStatus status) throws RemoteException;
  Tag createTag(Tag tag, ResultStatus status) throws RemoteException;
  void updateTag(Tag tag, ResultStatus status) throws RemoteException;
  void deleteTag(String tagId, ResultStatus status) throws RemoteException;
  List<Tag> getTagsForItem(String itemId, ResultStatus status) throws RemoteException;
  void assignTagsToItem(String itemId, List<String> tagIds, ResultStatus status) throws RemoteException;
  void removeTagsFromItem(String itemId, List<String> tagIds, ResultStatus status) throws RemoteException;
  void assignItemsToTag(String tagId, List<String> itemIds, ResultStatus status) throws RemoteException;
  void removeItemsFromTag(String tagId, List<String> itemIds, ResultStatus status) throws RemoteException;
  /**
   * Printer calls are keyed by a printer uid string rather than by an inventory id.
   */
  List<Tag> getTagsForPrinter(String printerUid, ResultStatus status) throws RemoteException;
  void assignTagsToPrinter(String printerUid, List<String> tagIds, ResultStatus status) throws RemoteException;
  void removeTagsFromPrinter(String printerUid, List<String> tagIds, ResultStatus status) throws RemoteException;
  ItemGroup getItemGroup(String id, ResultStatus status) throws RemoteException;
  ItemGroup createItemGroup(ItemGroup itemGroup, ResultStatus status) throws RemoteException;
  void updateItemGroup(ItemGroup itemGroup, ResultStatus status) throws RemoteException;
  void deleteItemGroup(String id, ResultStatus status) throws RemoteException;
  List<Attribute> getAttributes(ResultStatus status) throws RemoteException;
  Attribute getAttribute(String attributeId, ResultStatus status) throws RemoteException;
  Attribute createAttribute(Attribute attribute, ResultStatus status) throws RemoteException;
  void updateAttribute(Attribute attribute, ResultStatus status) throws RemoteException;
  void deleteAttribute(String attributeId, ResultStatus status) throws RemoteException;
  List<Option> getOptions(ResultStatus status) throws RemoteException;
  Option getOption(String optionId, ResultStatus status) throws RemoteException;
  Option createOption(Option option, ResultStatus status) throws RemoteException;
  void updateOption(Option option, ResultStatus status) throws RemoteException;
  void deleteOption(String optionId, ResultStatus status) throws RemoteException;
  List<Option> getOptionsForItem(String itemId, ResultStatus status) throws RemoteException;
  void assignOptionsToItem(String itemId, List<String> optionIds, ResultStatus status) throws RemoteException;
  void removeOptionsFromItem(String itemId, List<String> optionIds, ResultStatus status) throws RemoteException;
  List<ModifierGroup> getModifierGroupsForItem(String itemId, ResultStatus status) throws RemoteException;

  /**
   * Server half: a Binder whose onTransact unpacks each incoming call and hands it to the abstract
   * methods that a concrete subclass implements.
   */
  abstract class Stub extends Binder implements IInventoryService {

    /**
     * Written first by every proxy call and checked first by every stub case. It is also the
     * answer to INTERFACE_TRANSACTION and the key that asInterface looks up.
     */
    private static final String DESCRIPTOR = "com.calvotro.sdk.v3.inventory.IInventoryService";

    /**
     * The codes are offsets from FIRST_CALL_TRANSACTION in declaration order, from 0 for getItems
     * up to 74 for getModifierGroupsForItem. A proxy and a stub agree only when both use the same
     * numbering. Inserting a method in the middle shifts every later code, and clients built with
     * the old numbering reach the wrong case.
     */
    static final int TRANSACTION_getItems = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_getItemsWithCategories = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_getItemIds = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_getItem = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_getItemWithCategories = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_createItem = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_updateItem = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_deleteItem = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_updateItemStock = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_updateItemStockQuantity = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_removeItemStock = IBinder.FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACTION_getTaxRate = IBinder.FIRST_CALL_TRANSACTION + 11;
    static final int TRANSACTION_getTaxRates = IBinder.FIRST_CALL_TRANSACTION + 12;
    static final int TRANSACTION_getTaxRatesForItem = IBinder.FIRST_CALL_TRANSACTION + 13;
    static final int TRANSACTION_assignTaxRatesToItem = IBinder.FIRST_CALL_TRANSACTION + 14;
    static final int TRANSACTION_removeTaxRatesFromItem = IBinder.FIRST_CALL_TRANSACTION + 15;
    static final int TRANSACTION_getTaxRatesExcludedForItem = IBinder.FIRST_CALL_TRANSACTION + 16;
    static final int TRANSACTION_getModifiers = IBinder.FIRST_CALL_TRANSACTION + 17;
    static final int TRANSACTION_createModifier = IBinder.FIRST_CALL_TRANSACTION + 18;
    static final int TRANSACTION_updateModifier = IBinder.FIRST_CALL_TRANSACTION + 19;
    static final int TRANSACTION_deleteModifier = IBinder.FIRST_CALL_TRANSACTION + 20;
    static final int TRANSACTION_updateModifierSortOrder = IBinder.FIRST_CALL_TRANSACTION + 21;
    static final int TRANSACTION_getCategories = IBinder.FIRST_CALL_TRANSACTION + 22;
    static final int TRANSACTION_createCategory = IBinder.FIRST_CALL_TRANSACTION + 23;
    static final int TRANSACTION_updateCategory = IBinder.FIRST_CALL_TRANSACTION + 24;
    static final int TRANSACTION_deleteCategory = IBinder.FIRST_CALL_TRANSACTION + 25;
    static final int TRANSACTION_getModifierGroups = IBinder.FIRST_CALL_TRANSACTION + 26;
    static final int TRANSACTION_createModifierGroup = IBinder.FIRST_CALL_TRANSACTION + 27;
    static final int TRANSACTION_updateModifierGroup = IBinder.FIRST_CALL_TRANSACTION + 28;
    static final int TRANSACTION_updateModifierGroupSortOrders = IBinder.FIRST_CALL_TRANSACTION + 29;
    static final int TRANSACTION_deleteModifierGroup = IBinder.FIRST_CALL_TRANSACTION + 30;
    static final int TRANSACTION_addItemToCategory = IBinder.FIRST_CALL_TRANSACTION + 31;
    static final int TRANSACTION_removeItemFromCategory = IBinder.FIRST_CALL_TRANSACTION + 32;
    static final int TRANSACTION_moveItemInCategoryLayout = IBinder.FIRST_CALL_TRANSACTION + 33;
    static final int TRANSACTION_assignModifierGroupToItem = IBinder.FIRST_CALL_TRANSACTION + 34;
    static final int TRANSACTION_removeModifierGroupFromItem = IBinder.FIRST_CALL_TRANSACTION + 35;
    static final int TRANSACTION_createTaxRate = IBinder.FIRST_CALL_TRANSACTION + 36;
    static final int TRANSACTION_updateTaxRate = IBinder.FIRST_CALL_TRANSACTION + 37;
    static final int TRANSACTION_deleteTaxRate = IBinder.FIRST_CALL_TRANSACTION + 38;
    static final int TRANSACTION_getDiscounts = IBinder.FIRST_CALL_TRANSACTION + 39;
    static final int TRANSACTION_getDiscount = IBinder.FIRST_CALL_TRANSACTION + 40;
    static final int TRANSACTION_createDiscount = IBinder.FIRST_CALL_TRANSACTION + 41;
    static final int TRANSACTION_updateDiscount = IBinder.FIRST_CALL_TRANSACTION + 42;
    static final int TRANSACTION_deleteDiscount = IBinder.FIRST_CALL_TRANSACTION + 43;
    static final int TRANSACTION_getTags = IBinder.FIRST_CALL_TRANSACTION + 44;
    static final int TRANSACTION_getTag = IBinder.FIRST_CALL_TRANSACTION + 45;
    static final int TRANSACTION_createTag = IBinder.FIRST_CALL_TRANSACTION + 46;
    static final int TRANSACTION_updateTag = IBinder.FIRST_CALL_TRANSACTION + 47;
    static final int TRANSACTION_deleteTag = IBinder.FIRST_CALL_TRANSACTION + 48;
    static final int TRANSACTION_getTagsForItem = IBinder.FIRST_CALL_TRANSACTION + 49;
    static final int TRANSACTION_assignTagsToItem = IBinder.FIRST_CALL_TRANSACTION + 50;
    static final int TRANSACTION_removeTagsFromItem = IBinder.FIRST_CALL_TRANSACTION + 51;
    static final int TRANSACTION_assignItemsToTag = IBinder.FIRST_CALL_TRANSACTION + 52;
    static final int TRANSACTION_removeItemsFromTag = IBinder.FIRST_CALL_TRANSACTION + 53;
    static final int TRANSACTION_getTagsForPrinter = IBinder.FIRST_CALL_TRANSACTION + 54;
    static final int TRANSACTION_assignTagsToPrinter = IBinder.FIRST_CALL_TRANSACTION + 55;
    static final int TRANSACTION_removeTagsFromPrinter = IBinder.FIRST_CALL_TRANSACTION + 56;
    static final int TRANSACTION_getItemGroup = IBinder.FIRST_CALL_TRANSACTION + 57;
    static final int TRANSACTION_createItemGroup = IBinder.FIRST_CALL_TRANSACTION + 58;
    static final int TRANSACTION_updateItemGroup = IBinder.FIRST_CALL_TRANSACTION + 59;
    static final int TRANSACTION_deleteItemGroup = IBinder.FIRST_CALL_TRANSACTION + 60;
    static final int TRANSACTION_getAttributes = IBinder.FIRST_CALL_TRANSACTION + 61;
    static final int TRANSACTION_getAttribute = IBinder.FIRST_CALL_TRANSACTION + 62;
    static final int TRANSACTION_createAttribute = IBinder.FIRST_CALL_TRANSACTION + 63;
    static final int TRANSACTION_updateAttribute = IBinder.FIRST_CALL_TRANSACTION + 64;
    static final int TRANSACTION_deleteAttribute = IBinder.FIRST_CALL_TRANSACTION + 65;
    static final int TRANSACTION_getOptions = IBinder.FIRST_CALL_TRANSACTION + 66;
    static final int TRANSACTION_getOption = IBinder.FIRST_CALL_TRANSACTION + 67;
    static final int TRANSACTION_createOption = IBinder.FIRST_CALL_TRANSACTION + 68;
    static final int TRANSACTION_updateOption = IBinder.FIRST_CALL_TRANSACTION + 69;
    static final int TRANSACTION_deleteOption = IBinder.FIRST_CALL_TRANSACTION + 70;
    static final int TRANSACTION_getOptionsForItem = IBinder.FIRST_CALL_TRANSACTION + 71;
    static final int TRANSACTION_assignOptionsToItem = IBinder.FIRST_CALL_TRANSACTION + 72;
    static final int TRANSACTION_removeOptionsFromItem = IBinder.FIRST_CALL_TRANSACTION + 73;
    static final int TRANSACTION_getModifierGroupsForItem = IBinder.FIRST_CALL_TRANSACTION + 74;

    /**
     * attachInterface registers this object under DESCRIPTOR. That registration is what lets
     * queryLocalInterface in asInterface return the Stub itself to callers in the same process.
     */
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. When the binder was attached in this process, it returns the
     * local implementation. Otherwise it returns a new Proxy on each call. On the local path
     * nothing is parcelled, so arguments and the caller's ResultStatus reach the implementation as
     * the very same objects.
     */
    public static IInventoryService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IInventoryService) {
        return (IInventoryService) iin;
      }
      return new Proxy(obj);
    }

    /**
     * The stub is itself the binder handed to clients; Proxy.asBinder returns the remote binder
     * instead.
     */
    @Override
    public IBinder asBinder() {
      return this;
    }

    /**
     * Each case has the same shape. It checks the interface token, reads the arguments in the
     * order the matching Proxy method wrote them, and calls the implementation. It then writes the
     * no-exception header, the result, and the status behind a 1 flag. Reading one value more or
     * fewer than the proxy wrote shifts every later read.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        // Reads nothing from data and only writes DESCRIPTOR, so a query for the interface name
        // gets its answer without any token check.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        // No arguments follow the token. The status is created here rather than read from data,
        // because it travels only in the reply. writeTypedList writes -1 for a null list and a
        // count for a real one, so the proxy gets back null or a list of the same size.
        case TRANSACTION_getItems: {
          // enforceInterface throws SecurityException when the token in data is not DESCRIPTOR, so
          // a parcel meant for another interface never reaches the implementation.
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          List<Item> _result = getItems(_arg0);
          reply.writeNoException();
          reply.writeTypedList(_result);
          // This 1 tells the proxy that a status follows; the proxy's readInt check consumes it
          // before readFromParcel.
          reply.writeInt(1);
          // Written last, after the result, because the proxy reads the result first and the
          // status second.
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // The wire layout matches getItems byte for byte; the two codes differ only in which
        // implementation method runs.
        case TRANSACTION_getItemsWithCategories: {
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          List<Item> _result = getItemsWithCategories(_arg0);
          reply.writeNoException();
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Ids travel as a plain string list instead of parcelled Items. writeStringList writes a
        // count and then each string, or -1 for a null list.
        case TRANSACTION_getItemIds: {
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          List<String> _result = getItemIds(_arg0);
          reply.writeNoException();
          reply.writeStringList(_result);
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // A single result is prefixed with a presence flag: 1 followed by the Item, or just 0 when
        // the implementation returns null. The status flag and status always come after it, so the
        // proxy must consume the presence flag first.
        case TRANSACTION_getItem: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          Item _result = getItem(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Same layout as getItem. The id is read with readString, so a null id written by the
        // proxy arrives here as null.
        case TRANSACTION_getItemWithCategories: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          Item _result = getItemWithCategories(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // The incoming Item has its own presence flag, and a 0 gives the implementation null. When
        // the flag is 1, Item.CREATOR consumes exactly the bytes that Item.writeToParcel produced
        // on the client. The created Item goes back under the same flag scheme.
        case TRANSACTION_createItem: {
          data.enforceInterface(DESCRIPTOR);
          Item _arg0 = (data.readInt() != 0 ? Item.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          Item _result = createItem(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // An update returns nothing, so the reply holds only the exception header, the status flag
        // and the status. Changes the implementation makes to the unparcelled Item are not sent
        // back.
        case TRANSACTION_updateItem: {
          data.enforceInterface(DESCRIPTOR);
          Item _arg0 = (data.readInt() != 0 ? Item.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          updateItem(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads only the id string; the caller learns the outcome of the delete only from the
        // status.
        case TRANSACTION_deleteItem: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          deleteItem(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads the id, then a long. This must stay readLong to match Proxy.updateItemStock's
        // writeLong; reading it as a double would reinterpret the same 8 bytes. A quantity of 12
        // written by the proxy arrives as 12.
        case TRANSACTION_updateItemStock: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          long _arg1 = data.readLong();
          ResultStatus _arg2 = new ResultStatus();
          updateItemStock(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Twin of updateItemStock that reads a double, so a fractional amount such as 2.5 arrives
        // intact. Its own code, 9 instead of 8, is what tells the stub which read to use.
        case TRANSACTION_updateItemStockQuantity: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          double _arg1 = data.readDouble();
          ResultStatus _arg2 = new ResultStatus();
          updateItemStockQuantity(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads only the id, since no quantity is sent for removal.
        case TRANSACTION_removeItemStock: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          removeItemStock(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Flagged single result as in getItem, with TaxRate.writeToParcel writing the present
        // case.
        case TRANSACTION_getTaxRate: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          TaxRate _result = getTaxRate(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Argument-free list call like getItems, with each element written by TaxRate's own
        // writeToParcel.
        case TRANSACTION_getTaxRates: {
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          List<TaxRate> _result = getTaxRates(_arg0);
          reply.writeNoException();
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // One id in, a typed list out; a null list from the implementation reaches the caller as
        // null rather than as an empty list.
        case TRANSACTION_getTaxRatesForItem: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          List<TaxRate> _result = getTaxRatesForItem(_arg0, _arg1);
          reply.writeNoException();
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // createStringArrayList reads the ids the proxy wrote with writeStringList, keeping their
        // order. A null list from the caller arrives as null and an empty one as empty, so the
        // implementation can tell the two apart.
        case TRANSACTION_assignTaxRatesToItem: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          List<String> _arg1 = data.createStringArrayList();
          ResultStatus _arg2 = new ResultStatus();
          assignTaxRatesToItem(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Same layout as assignTaxRatesToItem, an item id followed by a list of tax rate ids,
        // under its own code.
        case TRANSACTION_removeTaxRatesFromItem: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          List<String> _arg1 = data.createStringArrayList();
          ResultStatus _arg2 = new ResultStatus();
          removeTaxRatesFromItem(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Two strings are read by position. The first is passed on as the order type id and the
        // second as the item id, matching the order in which the proxy wrote them.
        case TRANSACTION_getTaxRatesExcludedForItem: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          ResultStatus _arg2 = new ResultStatus();
          List<TaxRate> _result = getTaxRatesExcludedForItem(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // The single string is a modifier group id; the reply carries whatever list of Modifiers
        // the implementation returns for it.
        case TRANSACTION_getModifiers: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          List<Modifier> _result = getModifiers(_arg0, _arg1);
          reply.writeNoException();
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // The group id string is read before the Modifier's presence flag and parcel, because the
        // proxy writes them in that order.
        case TRANSACTION_createModifier: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          Modifier _arg1 = (data.readInt() != 0 ? Modifier.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg2 = new ResultStatus();
          Modifier _result = createModifier(_arg0, _arg1, _arg2);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Unlike createModifier, no group id is sent here; only the flagged Modifier is read.
        case TRANSACTION_updateModifier: {
          data.enforceInterface(DESCRIPTOR);
          Modifier _arg0 = (data.readInt() != 0 ? Modifier.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          updateModifier(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads one modifier id; the status alone reports the result.
        case TRANSACTION_deleteModifier: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          deleteModifier(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads a group id and a list of modifier ids. The list order written by the client is the
        // order the implementation receives.
        case TRANSACTION_updateModifierSortOrder: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          List<String> _arg1 = data.createStringArrayList();
          ResultStatus _arg2 = new ResultStatus();
          updateModifierSortOrder(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Each Category goes out through its own writeToParcel, and Category.CREATOR on the client
        // rebuilds it, items references included.
        case TRANSACTION_getCategories: {
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          List<Category> _result = getCategories(_arg0);
          reply.writeNoException();
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // A null category from the caller arrives as null. The created category, or a 0 flag, goes
        // back before the status.
        case TRANSACTION_createCategory: {
          data.enforceInterface(DESCRIPTOR);
          Category _arg0 = (data.readInt() != 0 ? Category.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          Category _result = createCategory(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Only the status comes back, so the caller's Category object is left as it was.
        case TRANSACTION_updateCategory: {
          data.enforceInterface(DESCRIPTOR);
          Category _arg0 = (data.readInt() != 0 ? Category.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          updateCategory(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads the category id and returns only the status.
        case TRANSACTION_deleteCategory: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          deleteCategory(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Same list layout as getCategories, with ModifierGroup elements.
        case TRANSACTION_getModifierGroups: {
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          List<ModifierGroup> _result = getModifierGroups(_arg0);
          reply.writeNoException();
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Flagged ModifierGroup in and flagged ModifierGroup out, with ModifierGroup.CREATOR
        // reading the argument.
        case TRANSACTION_createModifierGroup: {
          data.enforceInterface(DESCRIPTOR);
          ModifierGroup _arg0 = (data.readInt() != 0 ? ModifierGroup.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          ModifierGroup _result = createModifierGroup(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads one flagged ModifierGroup; nothing is returned besides the status.
        case TRANSACTION_updateModifierGroup: {
          data.enforceInterface(DESCRIPTOR);
          ModifierGroup _arg0 = (data.readInt() != 0 ? ModifierGroup.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          updateModifierGroup(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Unlike updateModifierSortOrder, whole ModifierGroup objects travel here.
        // createTypedArrayList rebuilds each element with ModifierGroup.CREATOR, so every group
        // carries its full parcel rather than just an id.
        case TRANSACTION_updateModifierGroupSortOrders: {
          data.enforceInterface(DESCRIPTOR);
          List<ModifierGroup> _arg0 = data.createTypedArrayList(ModifierGroup.CREATOR);
          ResultStatus _arg1 = new ResultStatus();
          updateModifierGroupSortOrders(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads the group id and returns only the status.
        case TRANSACTION_deleteModifierGroup: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          deleteModifierGroup(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // The item id comes first and the category id second. Both are plain strings, so a pair
        // swapped on the client still parses and reaches the implementation swapped.
        case TRANSACTION_addItemToCategory: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          ResultStatus _arg2 = new ResultStatus();
          addItemToCategory(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Same two-string order as addItemToCategory: item id, then category id.
        case TRANSACTION_removeItemFromCategory: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          ResultStatus _arg2 = new ResultStatus();
          removeItemFromCategory(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads three values: item id, category id, then a 4-byte int offset. The offset is passed
        // on exactly as written, for example -1 stays -1.
        case TRANSACTION_moveItemInCategoryLayout: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          int _arg2 = data.readInt();
          ResultStatus _arg3 = new ResultStatus();
          moveItemInCategoryLayout(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          reply.writeInt(1);
          _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // The group id is read first and the item id second, the reverse of addItemToCategory's
        // order.
        case TRANSACTION_assignModifierGroupToItem: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          ResultStatus _arg2 = new ResultStatus();
          assignModifierGroupToItem(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Same order as assignModifierGroupToItem: group id, then item id.
        case TRANSACTION_removeModifierGroupFromItem: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          ResultStatus _arg2 = new ResultStatus();
          removeModifierGroupFromItem(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Flagged TaxRate in, flagged TaxRate out, with TaxRate.CREATOR reading the argument.
        case TRANSACTION_createTaxRate: {
          data.enforceInterface(DESCRIPTOR);
          TaxRate _arg0 = (data.readInt() != 0 ? TaxRate.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          TaxRate _result = createTaxRate(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads one flagged TaxRate; only the status goes back.
        case TRANSACTION_updateTaxRate: {
          data.enforceInterface(DESCRIPTOR);
          TaxRate _arg0 = (data.readInt() != 0 ? TaxRate.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          updateTaxRate(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads the tax rate id and returns only the status.
        case TRANSACTION_deleteTaxRate: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          deleteTaxRate(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Argument-free list call; each Discount is written by its own writeToParcel and rebuilt
        // by Discount.CREATOR.
        case TRANSACTION_getDiscounts: {
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          List<Discount> _result = getDiscounts(_arg0);
          reply.writeNoException();
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Flagged single Discount result, or a 0 flag when the implementation returns null.
        case TRANSACTION_getDiscount: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          Discount _result = getDiscount(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Discount.CREATOR reads the JSON object, then the bundle, then the change log, so the
        // argument arrives with all three parts it was parcelled with.
        case TRANSACTION_createDiscount: {
          data.enforceInterface(DESCRIPTOR);
          Discount _arg0 = (data.readInt() != 0 ? Discount.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          Discount _result = createDiscount(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads a flagged Discount and replies with only the status.
        case TRANSACTION_updateDiscount: {
          data.enforceInterface(DESCRIPTOR);
          Discount _arg0 = (data.readInt() != 0 ? Discount.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          updateDiscount(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads the discount id and returns only the status.
        case TRANSACTION_deleteDiscount: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          deleteDiscount(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // List of all tags, with no argument after the token.
        case TRANSACTION_getTags: {
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          List<Tag> _result = getTags(_arg0);
          reply.writeNoException();
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Flagged single Tag result, followed by the status.
        case TRANSACTION_getTag: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          Tag _result = getTag(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Flagged Tag in, flagged Tag out, with Tag.CREATOR reading the argument.
        case TRANSACTION_createTag: {
          data.enforceInterface(DESCRIPTOR);
          Tag _arg0 = (data.readInt() != 0 ? Tag.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          Tag _result = createTag(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads a flagged Tag and replies with only the status.
        case TRANSACTION_updateTag: {
          data.enforceInterface(DESCRIPTOR);
          Tag _arg0 = (data.readInt() != 0 ? Tag.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          updateTag(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads the tag id and returns only the status.
        case TRANSACTION_deleteTag: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          deleteTag(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // One item id in, a typed list of Tags out.
        case TRANSACTION_getTagsForItem: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          List<Tag> _result = getTagsForItem(_arg0, _arg1);
          reply.writeNoException();
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // The item id comes first, then the tag ids as a string list in the order the caller gave
        // them.
        case TRANSACTION_assignTagsToItem: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          List<String> _arg1 = data.createStringArrayList();
          ResultStatus _arg2 = new ResultStatus();
          assignTagsToItem(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Same layout as assignTagsToItem under its own code.
        case TRANSACTION_removeTagsFromItem: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          List<String> _arg1 = data.createStringArrayList();
          ResultStatus _arg2 = new ResultStatus();
          removeTagsFromItem(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Mirror of assignTagsToItem: here the single id is a tag and the list holds item ids.
        case TRANSACTION_assignItemsToTag: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          List<String> _arg1 = data.createStringArrayList();
          ResultStatus _arg2 = new ResultStatus();
          assignItemsToTag(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Same layout as assignItemsToTag: tag id, then item ids.
        case TRANSACTION_removeItemsFromTag: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          List<String> _arg1 = data.createStringArrayList();
          ResultStatus _arg2 = new ResultStatus();
          removeItemsFromTag(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Keyed by a printer uid string instead of an inventory id; otherwise it uses the same
        // list layout as getTagsForItem.
        case TRANSACTION_getTagsForPrinter: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          List<Tag> _result = getTagsForPrinter(_arg0, _arg1);
          reply.writeNoException();
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Printer uid first, then the tag ids as a string list.
        case TRANSACTION_assignTagsToPrinter: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          List<String> _arg1 = data.createStringArrayList();
          ResultStatus _arg2 = new ResultStatus();
          assignTagsToPrinter(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Same layout as assignTagsToPrinter under its own code.
        case TRANSACTION_removeTagsFromPrinter: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          List<String> _arg1 = data.createStringArrayList();
          ResultStatus _arg2 = new ResultStatus();
          removeTagsFromPrinter(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // The id read here is an item group id; the result is a flagged ItemGroup.
        case TRANSACTION_getItemGroup: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          ItemGroup _result = getItemGroup(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Flagged ItemGroup in, flagged ItemGroup out, with ItemGroup.CREATOR reading the
        // argument.
        case TRANSACTION_createItemGroup: {
          data.enforceInterface(DESCRIPTOR);
          ItemGroup _arg0 = (data.readInt() != 0 ? ItemGroup.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          ItemGroup _result = createItemGroup(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads a flagged ItemGroup and replies with only the status.
        case TRANSACTION_updateItemGroup: {
          data.enforceInterface(DESCRIPTOR);
          ItemGroup _arg0 = (data.readInt() != 0 ? ItemGroup.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          updateItemGroup(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads the item group id and returns only the status.
        case TRANSACTION_deleteItemGroup: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          deleteItemGroup(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Each element is rebuilt on the client by Attribute.CREATOR, which reads its JSON object,
        // bundle and change log in turn.
        case TRANSACTION_getAttributes: {
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          List<Attribute> _result = getAttributes(_arg0);
          reply.writeNoException();
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Flagged single Attribute result, followed by the status.
        case TRANSACTION_getAttribute: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          Attribute _result = getAttribute(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Flagged Attribute in, flagged Attribute out. Its itemGroup Reference travels inside the
        // parcelled JSON object.
        case TRANSACTION_createAttribute: {
          data.enforceInterface(DESCRIPTOR);
          Attribute _arg0 = (data.readInt() != 0 ? Attribute.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          Attribute _result = createAttribute(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads a flagged Attribute and replies with only the status.
        case TRANSACTION_updateAttribute: {
          data.enforceInterface(DESCRIPTOR);
          Attribute _arg0 = (data.readInt() != 0 ? Attribute.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          updateAttribute(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads the attribute id and returns only the status.
        case TRANSACTION_deleteAttribute: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          deleteAttribute(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // List of all options, with no argument after the token.
        case TRANSACTION_getOptions: {
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          List<Option> _result = getOptions(_arg0);
          reply.writeNoException();
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Flagged single Option result, followed by the status.
        case TRANSACTION_getOption: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          Option _result = getOption(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Flagged Option in, flagged Option out, with Option.CREATOR reading the argument.
        case TRANSACTION_createOption: {
          data.enforceInterface(DESCRIPTOR);
          Option _arg0 = (data.readInt() != 0 ? Option.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          Option _result = createOption(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads a flagged Option and replies with only the status.
        case TRANSACTION_updateOption: {
          data.enforceInterface(DESCRIPTOR);
          Option _arg0 = (data.readInt() != 0 ? Option.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          updateOption(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Reads the option id and returns only the status.
        case TRANSACTION_deleteOption: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          deleteOption(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // One item id in, a typed list of Options out.
        case TRANSACTION_getOptionsForItem: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          List<Option> _result = getOptionsForItem(_arg0, _arg1);
          reply.writeNoException();
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Item id, then option ids as a string list, in the caller's order.
        case TRANSACTION_assignOptionsToItem: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          List<String> _arg1 = data.createStringArrayList();
          ResultStatus _arg2 = new ResultStatus();
          assignOptionsToItem(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Same layout as assignOptionsToItem under its own code.
        case TRANSACTION_removeOptionsFromItem: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          List<String> _arg1 = data.createStringArrayList();
          ResultStatus _arg2 = new ResultStatus();
          removeOptionsFromItem(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Code 74, the last one. Appending a new method after it leaves every existing code
        // unchanged.
        case TRANSACTION_getModifierGroupsForItem: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          List<ModifierGroup> _result = getModifierGroupsForItem(_arg0, _arg1);
          reply.writeNoException();
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Codes not listed here go to Binder's own handling, which returns false for codes it does
        // not recognise.
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * Client half, used when the service runs in another process. Each method obtains two pooled
     * parcels, writes the token and arguments, and blocks in transact until the stub has replied.
     * It then reads the exception header, the result and the status in the order the stub wrote
     * them.
     */
    private static class Proxy implements IInventoryService {

      /**
       * The remote binder every call transacts on; it is set once in the constructor.
       */
      private final IBinder mRemote;

      /**
       * Created by Stub.asInterface when the binder has no local implementation in this process.
       */
      Proxy(IBinder remote) {
        mRemote = remote;
      }

      /**
       * Returns the remote binder, so passing it back through asInterface wraps the same binder in
       * a new Proxy.
       */
      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      /**
       * Parcels come from a pool and are returned in finally, so they are recycled even when
       * transact or readException throws. Flag 0 on transact makes a two-way call that waits for
       * the reply.
       */
      @Override
      public List<Item> getItems(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getItems, _data, _reply, 0);
          // Throws the exception the server reported before any result bytes are read, so a failed
          // call never returns a half-read list.
          _reply.readException();
          List<Item> _result = _reply.createTypedArrayList(Item.CREATOR);
          // Consumes the 1 flag the stub wrote before the status. If status is null, the status
          // bytes are left unread, which does no harm because nothing follows them.
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Same sequence as getItems under its own code. A null list from the server reaches the
       * caller as null, so callers must check before iterating.
       */
      @Override
      public List<Item> getItemsWithCategories(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getItemsWithCategories, _data, _reply, 0);
          _reply.readException();
          List<Item> _result = _reply.createTypedArrayList(Item.CREATOR);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Reads a string list where getItems reads typed Items; the rest of the sequence is the
       * same.
       */
      @Override
      public List<String> getItemIds(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getItemIds, _data, _reply, 0);
          _reply.readException();
          List<String> _result = _reply.createStringArrayList();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Reads the presence flag before the Item, then the status flag. A 0 presence flag yields
       * null without touching Item.CREATOR.
       */
      @Override
      public Item getItem(String itemId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(itemId);
          mRemote.transact(Stub.TRANSACTION_getItem, _data, _reply, 0);
          _reply.readException();
          Item _result = (_reply.readInt() != 0 ? Item.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Same as getItem under its own code; a null itemId is written as a null string and arrives
       * as null.
       */
      @Override
      public Item getItemWithCategories(String itemId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(itemId);
          mRemote.transact(Stub.TRANSACTION_getItemWithCategories, _data, _reply, 0);
          _reply.readException();
          Item _result = (_reply.readInt() != 0 ? Item.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes 1 and the Item, or 0 for a null item. Flag 0 to writeToParcel marks it as an
       * argument, while the stub writes results with PARCELABLE_WRITE_RETURN_VALUE. The returned
       * Item is a new object rebuilt from the reply, not the one passed in.
       */
      @Override
      public Item createItem(Item item, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (item != null) {
            _data.writeInt(1);
            item.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_createItem, _data, _reply, 0);
          _reply.readException();
          Item _result = (_reply.readInt() != 0 ? Item.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Sends the flagged Item and reads back only the status, so the caller's item is not
       * refreshed by this call.
       */
      @Override
      public void updateItem(Item item, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (item != null) {
            _data.writeInt(1);
            item.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_updateItem, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes only the id; any failure reaches the caller through the status or as a thrown
       * exception.
       */
      @Override
      public void deleteItem(String itemId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(itemId);
          mRemote.transact(Stub.TRANSACTION_deleteItem, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the quantity with writeLong, so 12 goes out as an 8-byte 12 that the stub reads
       * with readLong.
       */
      @Override
      public void updateItemStock(String id, long quantity, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          _data.writeLong(quantity);
          mRemote.transact(Stub.TRANSACTION_updateItemStock, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Same shape as updateItemStock, but writes a double under code 9 so values such as 2.5
       * survive.
       */
      @Override
      public void updateItemStockQuantity(String id, double quantity, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          _data.writeDouble(quantity);
          mRemote.transact(Stub.TRANSACTION_updateItemStockQuantity, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the id alone; there is no quantity argument.
       */
      @Override
      public void removeItemStock(String id, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          mRemote.transact(Stub.TRANSACTION_removeItemStock, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * A 0 presence flag returns null to the caller while the status is still read after it.
       */
      @Override
      public TaxRate getTaxRate(String taxRateId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(taxRateId);
          mRemote.transact(Stub.TRANSACTION_getTaxRate, _data, _reply, 0);
          _reply.readException();
          TaxRate _result = (_reply.readInt() != 0 ? TaxRate.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * List result read with TaxRate.CREATOR, then the flagged status.
       */
      @Override
      public List<TaxRate> getTaxRates(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getTaxRates, _data, _reply, 0);
          _reply.readException();
          List<TaxRate> _result = _reply.createTypedArrayList(TaxRate.CREATOR);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the item id; the result list may be null if the server sent a null list.
       */
      @Override
      public List<TaxRate> getTaxRatesForItem(String itemId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(itemId);
          mRemote.transact(Stub.TRANSACTION_getTaxRatesForItem, _data, _reply, 0);
          _reply.readException();
          List<TaxRate> _result = _reply.createTypedArrayList(TaxRate.CREATOR);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * writeStringList keeps the list order and accepts null, which the stub sees as a null list;
       * an empty list arrives as empty.
       */
      @Override
      public void assignTaxRatesToItem(String itemId, List<String> taxRateIds, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(itemId);
          _data.writeStringList(taxRateIds);
          mRemote.transact(Stub.TRANSACTION_assignTaxRatesToItem, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Same write order as assignTaxRatesToItem: item id, then tax rate ids.
       */
      @Override
      public void removeTaxRatesFromItem(String itemId, List<String> taxRateIds, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(itemId);
          _data.writeStringList(taxRateIds);
          mRemote.transact(Stub.TRANSACTION_removeTaxRatesFromItem, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * orderTypeId is written before itemId, and the stub passes its first string on as the first
       * parameter, so neither half may swap the pair.
       */
      @Override
      public List<TaxRate> getTaxRatesExcludedForItem(String orderTypeId, String itemId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderTypeId);
          _data.writeString(itemId);
          mRemote.transact(Stub.TRANSACTION_getTaxRatesExcludedForItem, _data, _reply, 0);
          _reply.readException();
          List<TaxRate> _result = _reply.createTypedArrayList(TaxRate.CREATOR);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the modifier group id and reads back a list built with Modifier.CREATOR.
       */
      @Override
      public List<Modifier> getModifiers(String modifierGroupId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(modifierGroupId);
          mRemote.transact(Stub.TRANSACTION_getModifiers, _data, _reply, 0);
          _reply.readException();
          List<Modifier> _result = _reply.createTypedArrayList(Modifier.CREATOR);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the group id, then the Modifier's flag and parcel, in the order createModifier's
       * stub case reads them.
       */
      @Override
      public Modifier createModifier(String modifierGroupId, Modifier modifier, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(modifierGroupId);
          if (modifier != null) {
            _data.writeInt(1);
            modifier.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_createModifier, _data, _reply, 0);
          _reply.readException();
          Modifier _result = (_reply.readInt() != 0 ? Modifier.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Sends only the flagged Modifier with no group id; the reply carries just the status.
       */
      @Override
      public void updateModifier(Modifier modifier, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (modifier != null) {
            _data.writeInt(1);
            modifier.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_updateModifier, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the modifier id and reads only the status.
       */
      @Override
      public void deleteModifier(String modifierId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(modifierId);
          mRemote.transact(Stub.TRANSACTION_deleteModifier, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the group id, then the modifier ids in the order they should arrive.
       */
      @Override
      public void updateModifierSortOrder(String modifierGroupId, List<String> modifierIds, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(modifierGroupId);
          _data.writeStringList(modifierIds);
          mRemote.transact(Stub.TRANSACTION_updateModifierSortOrder, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Each Category is rebuilt by Category.CREATOR from its parcelled JSON object, so its items
       * references come from that JSON.
       */
      @Override
      public List<Category> getCategories(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getCategories, _data, _reply, 0);
          _reply.readException();
          List<Category> _result = _reply.createTypedArrayList(Category.CREATOR);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Flagged Category out and flagged Category back. A 0 in the reply gives null to the caller.
       */
      @Override
      public Category createCategory(Category category, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (category != null) {
            _data.writeInt(1);
            category.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_createCategory, _data, _reply, 0);
          _reply.readException();
          Category _result = (_reply.readInt() != 0 ? Category.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Sends the flagged Category and reads back only the status.
       */
      @Override
      public void updateCategory(Category category, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (category != null) {
            _data.writeInt(1);
            category.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_updateCategory, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the category id and reads only the status.
       */
      @Override
      public void deleteCategory(String categoryId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(categoryId);
          mRemote.transact(Stub.TRANSACTION_deleteCategory, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Argument-free list read with ModifierGroup.CREATOR.
       */
      @Override
      public List<ModifierGroup> getModifierGroups(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getModifierGroups, _data, _reply, 0);
          _reply.readException();
          List<ModifierGroup> _result = _reply.createTypedArrayList(ModifierGroup.CREATOR);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Flagged ModifierGroup out and flagged ModifierGroup back, then the status.
       */
      @Override
      public ModifierGroup createModifierGroup(ModifierGroup modifierGroup, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (modifierGroup != null) {
            _data.writeInt(1);
            modifierGroup.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_createModifierGroup, _data, _reply, 0);
          _reply.readException();
          ModifierGroup _result = (_reply.readInt() != 0 ? ModifierGroup.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Sends the flagged ModifierGroup and reads back only the status.
       */
      @Override
      public void updateModifierGroup(ModifierGroup modifierGroup, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (modifierGroup != null) {
            _data.writeInt(1);
            modifierGroup.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_updateModifierGroup, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * writeTypedList writes a count followed by each group behind its own presence marker; a
       * null list is written as -1 and reaches the stub as null.
       */
      @Override
      public void updateModifierGroupSortOrders(List<ModifierGroup> modifierGroups, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeTypedList(modifierGroups);
          mRemote.transact(Stub.TRANSACTION_updateModifierGroupSortOrders, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the group id and reads only the status.
       */
      @Override
      public void deleteModifierGroup(String modifierGroupId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(modifierGroupId);
          mRemote.transact(Stub.TRANSACTION_deleteModifierGroup, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Item id first, category id second, the order in which the stub case reads them.
       */
      @Override
      public void addItemToCategory(String itemId, String categoryId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(itemId);
          _data.writeString(categoryId);
          mRemote.transact(Stub.TRANSACTION_addItemToCategory, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Same two-string order as addItemToCategory.
       */
      @Override
      public void removeItemFromCategory(String itemId, String categoryId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(itemId);
          _data.writeString(categoryId);
          mRemote.transact(Stub.TRANSACTION_removeItemFromCategory, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * The offset follows the two ids as a 4-byte int and reaches the stub unchanged.
       */
      @Override
      public void moveItemInCategoryLayout(String itemId, String categoryId, int offset, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(itemId);
          _data.writeString(categoryId);
          _data.writeInt(offset);
          mRemote.transact(Stub.TRANSACTION_moveItemInCategoryLayout, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Group id first, item id second, the reverse of addItemToCategory.
       */
      @Override
      public void assignModifierGroupToItem(String modifierGroupId, String itemId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(modifierGroupId);
          _data.writeString(itemId);
          mRemote.transact(Stub.TRANSACTION_assignModifierGroupToItem, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Same order as assignModifierGroupToItem: group id, then item id.
       */
      @Override
      public void removeModifierGroupFromItem(String modifierGroupId, String itemId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(modifierGroupId);
          _data.writeString(itemId);
          mRemote.transact(Stub.TRANSACTION_removeModifierGroupFromItem, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Flagged TaxRate out and flagged TaxRate back, then the status.
       */
      @Override
      public TaxRate createTaxRate(TaxRate taxRate, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (taxRate != null) {
            _data.writeInt(1);
            taxRate.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_createTaxRate, _data, _reply, 0);
          _reply.readException();
          TaxRate _result = (_reply.readInt() != 0 ? TaxRate.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Sends the flagged TaxRate and reads back only the status.
       */
      @Override
      public void updateTaxRate(TaxRate taxRate, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (taxRate != null) {
            _data.writeInt(1);
            taxRate.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_updateTaxRate, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the tax rate id and reads only the status.
       */
      @Override
      public void deleteTaxRate(String taxRateId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(taxRateId);
          mRemote.transact(Stub.TRANSACTION_deleteTaxRate, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Each element is rebuilt by Discount.CREATOR from its JSON object, bundle and change log.
       */
      @Override
      public List<Discount> getDiscounts(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getDiscounts, _data, _reply, 0);
          _reply.readException();
          List<Discount> _result = _reply.createTypedArrayList(Discount.CREATOR);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * A 0 presence flag in the reply returns null while the status is still read.
       */
      @Override
      public Discount getDiscount(String discountId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(discountId);
          mRemote.transact(Stub.TRANSACTION_getDiscount, _data, _reply, 0);
          _reply.readException();
          Discount _result = (_reply.readInt() != 0 ? Discount.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Flagged Discount out and flagged Discount back, then the status.
       */
      @Override
      public Discount createDiscount(Discount discount, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (discount != null) {
            _data.writeInt(1);
            discount.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_createDiscount, _data, _reply, 0);
          _reply.readException();
          Discount _result = (_reply.readInt() != 0 ? Discount.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Sends the flagged Discount and reads back only the status.
       */
      @Override
      public void updateDiscount(Discount discount, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (discount != null) {
            _data.writeInt(1);
            discount.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_updateDiscount, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the discount id and reads only the status.
       */
      @Override
      public void deleteDiscount(String discountId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(discountId);
          mRemote.transact(Stub.TRANSACTION_deleteDiscount, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Argument-free list read with Tag.CREATOR.
       */
      @Override
      public List<Tag> getTags(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getTags, _data, _reply, 0);
          _reply.readException();
          List<Tag> _result = _reply.createTypedArrayList(Tag.CREATOR);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Single flagged Tag result, then the status.
       */
      @Override
      public Tag getTag(String tagId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(tagId);
          mRemote.transact(Stub.TRANSACTION_getTag, _data, _reply, 0);
          _reply.readException();
          Tag _result = (_reply.readInt() != 0 ? Tag.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Flagged Tag out and flagged Tag back, then the status.
       */
      @Override
      public Tag createTag(Tag tag, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (tag != null) {
            _data.writeInt(1);
            tag.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_createTag, _data, _reply, 0);
          _reply.readException();
          Tag _result = (_reply.readInt() != 0 ? Tag.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Sends the flagged Tag and reads back only the status.
       */
      @Override
      public void updateTag(Tag tag, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (tag != null) {
            _data.writeInt(1);
            tag.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_updateTag, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the tag id and reads only the status.
       */
      @Override
      public void deleteTag(String tagId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(tagId);
          mRemote.transact(Stub.TRANSACTION_deleteTag, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the item id and reads back a list of Tags.
       */
      @Override
      public List<Tag> getTagsForItem(String itemId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(itemId);
          mRemote.transact(Stub.TRANSACTION_getTagsForItem, _data, _reply, 0);
          _reply.readException();
          List<Tag> _result = _reply.createTypedArrayList(Tag.CREATOR);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Item id, then tag ids, matching the stub's readString followed by createStringArrayList.
       */
      @Override
      public void assignTagsToItem(String itemId, List<String> tagIds, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(itemId);
          _data.writeStringList(tagIds);
          mRemote.transact(Stub.TRANSACTION_assignTagsToItem, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Same write order as assignTagsToItem under its own code.
       */
      @Override
      public void removeTagsFromItem(String itemId, List<String> tagIds, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(itemId);
          _data.writeStringList(tagIds);
          mRemote.transact(Stub.TRANSACTION_removeTagsFromItem, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * The single id here is the tag and the list holds item ids, the mirror of assignTagsToItem.
       */
      @Override
      public void assignItemsToTag(String tagId, List<String> itemIds, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(tagId);
          _data.writeStringList(itemIds);
          mRemote.transact(Stub.TRANSACTION_assignItemsToTag, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Same write order as assignItemsToTag: tag id, then item ids.
       */
      @Override
      public void removeItemsFromTag(String tagId, List<String> itemIds, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(tagId);
          _data.writeStringList(itemIds);
          mRemote.transact(Stub.TRANSACTION_removeItemsFromTag, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes a printer uid rather than an inventory id, then reads a list of Tags.
       */
      @Override
      public List<Tag> getTagsForPrinter(String printerUid, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(printerUid);
          mRemote.transact(Stub.TRANSACTION_getTagsForPrinter, _data, _reply, 0);
          _reply.readException();
          List<Tag> _result = _reply.createTypedArrayList(Tag.CREATOR);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Printer uid, then tag ids as a string list.
       */
      @Override
      public void assignTagsToPrinter(String printerUid, List<String> tagIds, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(printerUid);
          _data.writeStringList(tagIds);
          mRemote.transact(Stub.TRANSACTION_assignTagsToPrinter, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Same write order as assignTagsToPrinter under its own code.
       */
      @Override
      public void removeTagsFromPrinter(String printerUid, List<String> tagIds, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(printerUid);
          _data.writeStringList(tagIds);
          mRemote.transact(Stub.TRANSACTION_removeTagsFromPrinter, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the item group id and reads back a flagged ItemGroup.
       */
      @Override
      public ItemGroup getItemGroup(String id, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          mRemote.transact(Stub.TRANSACTION_getItemGroup, _data, _reply, 0);
          _reply.readException();
          ItemGroup _result = (_reply.readInt() != 0 ? ItemGroup.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Flagged ItemGroup out and flagged ItemGroup back, then the status.
       */
      @Override
      public ItemGroup createItemGroup(ItemGroup itemGroup, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (itemGroup != null) {
            _data.writeInt(1);
            itemGroup.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_createItemGroup, _data, _reply, 0);
          _reply.readException();
          ItemGroup _result = (_reply.readInt() != 0 ? ItemGroup.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Sends the flagged ItemGroup and reads back only the status.
       */
      @Override
      public void updateItemGroup(ItemGroup itemGroup, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (itemGroup != null) {
            _data.writeInt(1);
            itemGroup.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_updateItemGroup, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the item group id and reads only the status.
       */
      @Override
      public void deleteItemGroup(String id, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          mRemote.transact(Stub.TRANSACTION_deleteItemGroup, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Each element is rebuilt by Attribute.CREATOR, which reads its JSON object, bundle and
       * change log in that order.
       */
      @Override
      public List<Attribute> getAttributes(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getAttributes, _data, _reply, 0);
          _reply.readException();
          List<Attribute> _result = _reply.createTypedArrayList(Attribute.CREATOR);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Single flagged Attribute result, then the status.
       */
      @Override
      public Attribute getAttribute(String attributeId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(attributeId);
          mRemote.transact(Stub.TRANSACTION_getAttribute, _data, _reply, 0);
          _reply.readException();
          Attribute _result = (_reply.readInt() != 0 ? Attribute.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Flagged Attribute out and flagged Attribute back; the returned object is new, not the
       * argument.
       */
      @Override
      public Attribute createAttribute(Attribute attribute, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (attribute != null) {
            _data.writeInt(1);
            attribute.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_createAttribute, _data, _reply, 0);
          _reply.readException();
          Attribute _result = (_reply.readInt() != 0 ? Attribute.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Sends the flagged Attribute and reads back only the status.
       */
      @Override
      public void updateAttribute(Attribute attribute, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (attribute != null) {
            _data.writeInt(1);
            attribute.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_updateAttribute, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the attribute id and reads only the status.
       */
      @Override
      public void deleteAttribute(String attributeId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(attributeId);
          mRemote.transact(Stub.TRANSACTION_deleteAttribute, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Argument-free list read with Option.CREATOR.
       */
      @Override
      public List<Option> getOptions(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getOptions, _data, _reply, 0);
          _reply.readException();
          List<Option> _result = _reply.createTypedArrayList(Option.CREATOR);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Single flagged Option result, then the status.
       */
      @Override
      public Option getOption(String optionId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(optionId);
          mRemote.transact(Stub.TRANSACTION_getOption, _data, _reply, 0);
          _reply.readException();
          Option _result = (_reply.readInt() != 0 ? Option.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Flagged Option out and flagged Option back, then the status.
       */
      @Override
      public Option createOption(Option option, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (option != null) {
            _data.writeInt(1);
            option.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_createOption, _data, _reply, 0);
          _reply.readException();
          Option _result = (_reply.readInt() != 0 ? Option.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Sends the flagged Option and reads back only the status.
       */
      @Override
      public void updateOption(Option option, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (option != null) {
            _data.writeInt(1);
            option.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_updateOption, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the option id and reads only the status.
       */
      @Override
      public void deleteOption(String optionId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(optionId);
          mRemote.transact(Stub.TRANSACTION_deleteOption, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Writes the item id and reads back a list of Options.
       */
      @Override
      public List<Option> getOptionsForItem(String itemId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(itemId);
          mRemote.transact(Stub.TRANSACTION_getOptionsForItem, _data, _reply, 0);
          _reply.readException();
          List<Option> _result = _reply.createTypedArrayList(Option.CREATOR);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Item id, then option ids in the caller's order.
       */
      @Override
      public void assignOptionsToItem(String itemId, List<String> optionIds, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(itemId);
          _data.writeStringList(optionIds);
          mRemote.transact(Stub.TRANSACTION_assignOptionsToItem, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Same write order as assignOptionsToItem under its own code.
       */
      @Override
      public void removeOptionsFromItem(String itemId, List<String> optionIds, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(itemId);
          _data.writeStringList(optionIds);
          mRemote.transact(Stub.TRANSACTION_removeOptionsFromItem, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Uses the last code, 74, and reads back a list built with ModifierGroup.CREATOR.
       */
      @Override
      public List<ModifierGroup> getModifierGroupsForItem(String itemId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(itemId);
          mRemote.transact(Stub.TRANSACTION_getModifierGroupsForItem, _data, _reply, 0);
          _reply.readException();
          List<ModifierGroup> _result = _reply.createTypedArrayList(ModifierGroup.CREATOR);
          if (_reply.readInt() != 0 && status != null) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
