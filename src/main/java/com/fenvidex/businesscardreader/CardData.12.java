package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
	private final static String[] bcrFieldsForStandartCrm = { "MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax",
			"JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter",
			"facebook", "linkedin", "Description" };
	public static boolean NEED_SEND_ERROR = true;

	private boolean sendToActPremCrm(Context context, String companyname, String username, String password, String url) throws Exception {

		// CRM field names by index of bcrFieldsForStandartCrm; a prefix groups the field into a nested part
		String nfields[] = { "middleName", "firstName", "lastName", "businessPhone", "mobilePhone", "faxPhone", "department", "jobTitle", "company",
				"website", "emailAddress", "adr line1", "adr city", "adr state", "adr postalCode", "adr country", "soc skype", "soc twitter",
				"soc facebook", "soc linkedin", "customFields" };

		JSONObject contact = new JSONObject();
		JSONObject adrbusiness = new JSONObject();

		String note = "", response = "", text = "";
		boolean add_address = false, add_email = false;

		for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {

			text = getField(bcrFieldsForStandartCrm[i], 0).trim();

			if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(text)) {

				if (!Utils.isEmailValid(text)) {
					if (text.contains(" ")) {
						String[] arr = text.split(" ");
						for (String item : arr) {
							if (Utils.isEmailValid(item)) {
								if (!add_email) {
									text = item;
									add_email = true;
									continue;
								} else {
									contact.put("altEmailAddress", item);
									add_email = true;
									break;
								}
							}
						}
					}
					if (!add_email) {
						text = text.replace(" ", "");
					}
				}

			}

			if (nfields[i].contains("soc ") && !TextUtils.isEmpty(text)) {
				note = String.format("%s %s:%s;", note, nfields[i].split(" ")[1], text);

			} else if (nfields[i].contains("adr ") && !TextUtils.isEmpty(text)) {

				adrbusiness.put(nfields[i].split(" ")[1], text);
				add_address = true;

			} else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
				note = text + note.trim();
			} else if (!TextUtils.isEmpty(text)) {
				contact.put(nfields[i], text);
			}
		}

		if (add_address) {
			contact.put("businessAddress", adrbusiness);
		}

		Log.d("CardData", "sendToActPremCrm; send to crm: json.toString()", 1);

		try {
			String[] result = Crm.requestToActPremCrm(context, companyname, username, password, url, 3, "api/contacts", note, contact, false);
			if (result == null) {
				return false;
			}

			response = result[0];

			if ("201".equalsIgnoreCase(response)) {
				Log.d("CardData", "sendToActPremCrm; SUCC", 1);
				return true;
			}

			String[] parse_out = Utils.getSmartDescriptionError(context, "actpremcrm", Integer.parseInt(response), "", "");

			if (!TextUtils.isEmpty(parse_out[0]) || !TextUtils.isEmpty(parse_out[1])) {
				ErrorLog.set(Integer.parseInt(response), parse_out[0], parse_out[1], parse_out[2].equalsIgnoreCase("true") ? true : false,
						ErrorLog.TypeTask.SAVE);
			}

		} catch (Exception e) {
			Log.e("CardData", "sendToActPremCrm; response E: " + e.getMessage());
		}

		return false;
	}

	private boolean sendToOnePageCrm(Context context, String emailcrm, String apikey) throws Exception {

		if (TextUtils.isEmpty(getField("LastName", 0).trim()) && TextUtils.isEmpty(getField("Company", 0).trim())) {
			NEED_SEND_ERROR = false;
			ErrorLog.set(0, context.getString(R.string.onepage_missing_mandatory_field_error), "", false, ErrorLog.TypeTask.SAVE);
			return false;
		}

		String nfields[] = { "nameC", "first_name", "last_name", "ph work", "ph mobile", "ph fax", "department", "job_title", "company_name",
				"web website", "email", "adr address", "adr city", "adr state", "adr zip_code", "adr country", "ph skype", "web twitter",
				"web facebook", "web linkedin", "background" };

		JSONObject contact = new JSONObject();
		JSONArray phones = new JSONArray();
		JSONArray emails = new JSONArray();
		JSONArray web = new JSONArray();
		JSONObject adrbusiness = new JSONObject();

		String response = "", text = "", exmiddlename = "", exdepartment = "";
		boolean add_address = false, add_email = false, add_phones = false, add_web = false;

		for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {

			text = getField(bcrFieldsForStandartCrm[i], 0).trim();

			if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(text)) {
				exmiddlename = text;
			} else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(text)) {
				exdepartment = text;
			} else {

				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(exdepartment)) {
					text = String.format("%s %s", text, exdepartment).trim();
				}

				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(exmiddlename)) {
					text = String.format("%s %s", text, exmiddlename);
					text = text.trim();
				}

				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(text)) {

					if (!Utils.isEmailValid(text)) {
						if (text.contains(" ")) {
							String[] arr = text.split(" ");
							for (String item : arr) {
								if (Utils.isEmailValid(item)) {
									String res_type;
									if (!add_email) {
										res_type = "work";
										add_email = true;
									} else {
										res_type = "other";
									}
									emails.put(new JSONObject().put("value", item).put("type", res_type));
								}
							}
							if (!add_email) {
								text = text.replace(" ", "");
							}
						}
						if (!add_email) {
							emails.put(new JSONObject().put("value", text).put("type", "work"));
							add_email = true;
						}
					} else {
						emails.put(new JSONObject().put("value", text).put("type", "work"));
						add_email = true;
					}

					continue;

				} else if (nfields[i].contains("web ") && !TextUtils.isEmpty(text)) {
					web.put(new JSONObject().put("type", nfields[i].split(" ")[1]).put("value", text));
					add_web = true;

				} else if (nfields[i].contains("ph ") && !TextUtils.isEmpty(text)) {
					phones.put(new JSONObject().put("type", nfields[i].split(" ")[1]).put("value", text));
					add_phones = true;

				} else if (nfields[i].contains("adr ") && !TextUtils.isEmpty(text)) {

					adrbusiness.put(nfields[i].split(" ")[1], text);
					add_address = true;

				} else if (!TextUtils.isEmpty(text)) {
					contact.put(nfields[i], text);
				}
			}
		}

		if (add_address) {
			JSONArray array_add = new JSONArray();
			array_add.put(adrbusiness);
			contact.put("address_list", array_add);
		}

		if (add_phones) {
			contact.put("phones", phones);
		}
		if (add_email) {
			contact.put("emails", emails);
		}
		if (add_web) {
			contact.put("urls", web);
		}

		Log.d("CardData", "sendToOnePageCrm; send to crm: " + contact.toString(), 5);

		try {
			String[] result = Crm.requestToOnePageCrm(context, emailcrm, apikey, 3, "contacts.json", "", contact);
			if (result == null) {
				return false;
			}
			response = result[0];
			text = result[1];

			if ("201".equalsIgnoreCase(response)) {
				if (TextUtils.isEmpty(text)) {
					Log.e("CardData", "sendToOnePageCrm; FAIL empty req");
					return false;
				}
				Log.d("CardData", "sendToOnePageCrm; SUCC", 5);
				return true;
			}

			try {
				JSONObject resp_add = new JSONObject(text);
				JSONObject errors = resp_add.getJSONObject("errors");
				if (errors == null) {
					ErrorLog.set(Integer.parseInt(response), text, "", false, ErrorLog.TypeTask.SAVE);
					return false;
				}
				String decsr = errors.optString(errors.keys().next());
				if (TextUtils.isEmpty(decsr)) {
					decsr = errors.toString();
				}
				ErrorLog.set(Integer.parseInt(response), decsr, "", false, ErrorLog.TypeTask.SAVE);
				return false;

			} catch (Exception e) {
				ErrorLog.set(Integer.parseInt(response), text, "", false, ErrorLog.TypeTask.SAVE);
				return false;
			}
		} catch (Exception e) {
			Log.e("CardData", "sendToOnePageCrm; response E: " + e.getMessage());
			return false;
		}

	}

	private boolean sendToCloseioCrm(Context context, String apikey) throws Exception {

		String nfields[] = { "nameC", "nameC", "nameC", "ph office", "ph mobile", "ph fax", "cus department", "title", "name", "url", "email",
				"adr address_1", "adr city", "adr state", "adr zipcode", "adr country", "cus skype", "cus twitter", "cus facebook", "cus linkedin",
				"description" };

		JSONObject contact = new JSONObject();
		JSONObject custom = new JSONObject();
		JSONArray phones = new JSONArray();
		JSONArray emails = new JSONArray();
		JSONArray urls = new JSONArray();
		JSONObject adrbusiness = new JSONObject();

		String response = "", text = "", name = "", exmiddlename = "", title = "";
		boolean add_address = false, add_name = false, add_phones = false, add_emails = false, add_web = false, add_custom = false;

		for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {

			text = getField(bcrFieldsForStandartCrm[i], 0).trim();

			if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(text)) {
				exmiddlename = text;
			} else {

				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
					text += " " + exmiddlename;
					text = text.trim();
					exmiddlename = "";
				}

				if (nfields[i].equalsIgnoreCase("nameC") && !TextUtils.isEmpty(text)) {

					name += text.trim() + " ";
					add_name = true;
					continue;

				} else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(text)) {

					title = text;
					continue;

				} else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(text)) {

					if (!Utils.isEmailValid(text)) {
						if (text.contains(" ")) {
							String[] arr = text.split(" ");
							for (String item : arr) {
								if (Utils.isEmailValid(item)) {
									String res_type;
									if (!add_emails) {
										res_type = "office";
										add_emails = true;
									} else {
										res_type = "other";
									}
									emails.put(new JSONObject().put("email", item).put("type", res_type));
								}
							}
							if (!add_emails) {
								text = text.replace(" ", "");
							}
						}
						if (!add_emails) {
							emails.put(new JSONObject().put("email", text).put("type", "office"));
							add_emails = true;
						}
					} else {
						emails.put(new JSONObject().put("email", text).put("type", "office"));
						add_emails = true;
					}

					continue;
				} else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Web") && !TextUtils.isEmpty(text)) {

					if (!Utils.isUrlValid(text)) {
						if (text.contains(" ")) {
							String[] arr = text.split(" ");
							for (String item : arr) {
								if (Utils.isUrlValid(item)) {
									if (!add_web) {
										add_web = true;
									}
									urls.put(new JSONObject().put("url", item).put("type", "url"));
								}
							}
							if (!add_web) {
								text = text.replace(" ", "");
							}
						}
						if (!add_web) {
							urls.put(new JSONObject().put("url", text).put("type", "url"));
							add_web = true;
						}
					} else {
						urls.put(new JSONObject().put("url", text).put("type", "url"));
						add_web = true;
					}

					continue;

				} else if (nfields[i].contains("cus ") && !TextUtils.isEmpty(text)) {

					custom.put(nfields[i].split(" ")[1], text);
					add_custom = true;

				} else if (nfields[i].contains("ph ") && !TextUtils.isEmpty(text)) {
					if (!add_phones) {
						add_phones = true;
					}
					phones.put(new JSONObject().put("type", nfields[i].split(" ")[1]).put("phone", text));

				} else if (nfields[i].contains("adr ") && !TextUtils.isEmpty(text)) {

					adrbusiness.put(nfields[i].split(" ")[1], text);
					add_address = true;

				} else if (!TextUtils.isEmpty(text)) {
					contact.put(nfields[i], text);
				}
			}
		}

		if (add_address) {
			adrbusiness.put("label", "business");

			JSONArray array_add = new JSONArray();
			array_add.put(adrbusiness);
			contact.put("addresses", array_add);
		}

		if (add_custom) {
			contact.put("custom", custom);
		}

		if (!(add_name || add_phones || add_emails || add_web || !TextUtils.isEmpty(title))) {
			NEED_SEND_ERROR = false;
			ErrorLog.set(0, context.getString(R.string.errSaveBlankContactCloseio), "", true, ErrorLog.TypeTask.SAVE);
			return false;
		}

		JSONArray con = new JSONArray();
		JSONObject cntdetail = new JSONObject();

		if (add_phones) {
			cntdetail.put("phones", phones);
		}
		if (add_emails) {
			cntdetail.put("emails", emails);
		}
		if (add_web) {
			cntdetail.put("urls", urls);
		}
		cntdetail.put("name", name);
		cntdetail.put("title", title);

		con.put(cntdetail);
		contact.put("contacts", con);

		Log.d("CardData", "sendToCloseioCrm; send to crm: " + contact.toString(), 1);

		try {
			String[] result = Crm.requestToCloseioCrm(context, apikey, 3, "lead/", "", contact);
			if (result == null) {
				return false;
			}
			response = result[0];
			text = result[1];

			if ("200".equalsIgnoreCase(response)) {
				if (TextUtils.isEmpty(text)) {
					Log.d("CardData", "sendToCloseioCrm; FAIL", 1);
					return false;
				}
				Log.d("CardData", "sendToCloseioCrm; SUCC", 1);
				return true;
			} else if ("400".equalsIgnoreCase(response)) {

				if (!TextUtils.isEmpty(text)) {
					obtainErrorCloseioCrm(text, 0);
				}
				Log.d("CardData", "sendToCloseioCrm; FAIL", 1);
			}
			if ("401".equalsIgnoreCase(response)) {

				String[] parse_out = Utils.getSmartDescriptionError(context, "closeiocrm", 401, "", "");
				ErrorLog.set(401, parse_out[0], parse_out[1], parse_out[2].equalsIgnoreCase("true") ? true : false, ErrorLog.TypeTask.SAVE);

			}
		} catch (Exception e) {
			Log.e("CardData", "sendToCloseioCrm; response E: " + e.getMessage());
			return false;
		}

		return false;

	}

}
