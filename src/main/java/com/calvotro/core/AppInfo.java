/*
 * Data holder for an app listing: identity, publishing state, read/write permission flags for six
 * data areas, icon filenames, developer, policy and support details, and pricing lists. Every
 * field is a public reference type, so any of them can be null, and a flag left unset is distinct
 * from false. The copy constructor copies the fields one at a time, and AndroidAppInfo's copy
 * constructor calls it through super.
 */
package com.calvotro.core;

import com.calvotro.core.api.pricing.AppMetered;
import com.calvotro.core.api.pricing.AppSubscription;

import java.util.ArrayList;
import java.util.List;

public class AppInfo {
	public String uuid;
	public String name;
	public String activationUrl;
	public String siteUrl;
	public String description;
	public Integer sortOrder;
	public Long installCount;
	public Boolean hidden;
	public Boolean systemApp;
	public Boolean approved;
	public Boolean approvalRequested;
	public Boolean published;

	public Boolean permissionMerchantRead;
	public Boolean permissionMerchantWrite;
	public Boolean permissionCustomersRead;
	public Boolean permissionCustomersWrite;
	public Boolean permissionInventoryRead;
	public Boolean permissionInventoryWrite;
	public Boolean permissionOrdersRead;
	public Boolean permissionOrdersWrite;
	public Boolean permissionPaymentsRead;
	public Boolean permissionPaymentsWrite;
	public Boolean permissionEmployeesRead;
	public Boolean permissionEmployeesWrite;

	public String filenameIcon;
	public String filenameIconSmall;
	public String filenameIconLarge;

	public String developerName;
	public String developerUuid;

	// Publish Site
	public String privacyPolicy;
	public String eula;

	// Support Links/Info
	public String supportPhone;
	public String supportEmail;
	public String supportUrl;

	/**
	 * These start as empty lists, so a default-constructed instance can be added to without null
	 * checks. The copy constructor still replaces them with null if the source holds null.
	 */
	public List<AppSubscription> appSubscriptions = new ArrayList<>();
	public List<AppMetered> appMetereds = new ArrayList<>();
	public Boolean paidAppHasTrial;
	public Boolean paidAppFreeEligible;
	public String appSubscriptionId;

	public AppInfo() {
	}

	/**
	 * Assigns each field by reference, including both lists. Strings and boxed values are
	 * immutable, but the lists end up shared by both objects. A new field added to the class must
	 * also be added here, or copies will lose it.
	 */
	public AppInfo(AppInfo update) {
		uuid = update.uuid;
		name = update.name;
		activationUrl = update.activationUrl;
		siteUrl = update.siteUrl;
		description = update.description;
		sortOrder = update.sortOrder;
		installCount = update.installCount;
		hidden = update.hidden;
		systemApp = update.systemApp;
		approved = update.approved;
		approvalRequested = update.approvalRequested;
		published = update.published;
		permissionMerchantRead = update.permissionMerchantRead;
		permissionMerchantWrite = update.permissionMerchantWrite;
		permissionCustomersRead = update.permissionCustomersRead;
		permissionCustomersWrite = update.permissionCustomersWrite;
		permissionInventoryRead = update.permissionInventoryRead;
		permissionInventoryWrite = update.permissionInventoryWrite;
		permissionOrdersRead = update.permissionOrdersRead;
		permissionOrdersWrite = update.permissionOrdersWrite;
		permissionPaymentsRead = update.permissionPaymentsRead;
		permissionPaymentsWrite = update.permissionPaymentsWrite;
		permissionEmployeesRead = update.permissionEmployeesRead;
		permissionEmployeesWrite = update.permissionEmployeesWrite;
		filenameIcon = update.filenameIcon;
		filenameIconSmall = update.filenameIconSmall;
		filenameIconLarge = update.filenameIconLarge;
		developerName = update.developerName;
		developerUuid = update.developerUuid;
		privacyPolicy = update.privacyPolicy;
		eula = update.eula;
		supportPhone = update.supportPhone;
		supportEmail = update.supportEmail;
		supportUrl = update.supportUrl;
		paidAppHasTrial = update.paidAppHasTrial;
		paidAppFreeEligible = update.paidAppFreeEligible;
		appSubscriptionId = update.appSubscriptionId;
		appSubscriptions = update.appSubscriptions;
		appMetereds = update.appMetereds;
	}
}
