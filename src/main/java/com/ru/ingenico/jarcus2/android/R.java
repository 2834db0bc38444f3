package com.ru.ingenico.jarcus2.android;

/**
 * Содержит ссылки на ресурсы, используемые для отображения диалогов
 * и дополнительных элементов управления.
 */
public final class R {
	public static final class string {
		public static int ok = ru.ixrovo.jarcus2.R.string.ok;		
		public static int cancel = ru.ixrovo.jarcus2.R.string.cancel;
		public static int operation_ = ru.ixrovo.jarcus2.R.string.operation_;
		public static int amount_ = ru.ixrovo.jarcus2.R.string.amount_;
		public static int card_ = ru.ixrovo.jarcus2.R.string.card_;
		public static int pan_ = ru.ixrovo.jarcus2.R.string.pan_;
		public static int expiry_date_ = ru.ixrovo.jarcus2.R.string.expiry_date_;
		public static int card_expiry_ = ru.ixrovo.jarcus2.R.string.card_expiry_;
		public static int cancel_operation_ = ru.ixrovo.jarcus2.R.string.cancel_operation_;
		public static int warning = ru.ixrovo.jarcus2.R.string.warning;
		public static int app_name = ru.ixrovo.jarcus2.R.string.app_name;
		public static int yes = ru.ixrovo.jarcus2.R.string.yes;
		public static int no = ru.ixrovo.jarcus2.R.string.no;
		public static int pin_pad = ru.ixrovo.jarcus2.R.string.pin_pad;
		public static int select = ru.ixrovo.jarcus2.R.string.select;
		public static int maximum_length = ru.ixrovo.jarcus2.R.string.maximum_length;
	}
	
	public static final class layout {
		public static int arcus_confirm_cancel_fragment = ru.ixrovo.jarcus2.R.layout.arcus_confirm_cancel_fragment;
		public static int arcus_warning_fragment = ru.ixrovo.jarcus2.R.layout.arcus_warning_fragment;
		public static int arcus_data_input_fragment = ru.ixrovo.jarcus2.R.layout.arcus_data_input_fragment;
		public static int arcus_i344_fragment = ru.ixrovo.jarcus2.R.layout.arcus_i344_fragment;
		public static int arcus_menu_fragment = ru.ixrovo.jarcus2.R.layout.arcus_menu_fragment;
		public static int arcus_menu_item = ru.ixrovo.jarcus2.R.layout.arcus_menu_item;
		public static int arcus_yes_no_menu_fragment = ru.ixrovo.jarcus2.R.layout.arcus_yes_no_menu_fragment;
	}
	
	public static final class id {
		public static int data_input = ru.ixrovo.jarcus2.R.id.data_input;
		public static int data_input_cancel_btn = ru.ixrovo.jarcus2.R.id.data_input_cancel_btn;
		public static int data_input_ok_btn = ru.ixrovo.jarcus2.R.id.data_input_ok_btn;
		public static int i344_line0 = ru.ixrovo.jarcus2.R.id.i344_line0;
		public static int i344_line1 = ru.ixrovo.jarcus2.R.id.i344_line1;
		public static int i344_line2 = ru.ixrovo.jarcus2.R.id.i344_line2;
		public static int i344_line3 = ru.ixrovo.jarcus2.R.id.i344_line3;
		public static int i344_key_0 = ru.ixrovo.jarcus2.R.id.i344_key_0;
		public static int i344_key_1 = ru.ixrovo.jarcus2.R.id.i344_key_1;
		public static int i344_key_2 = ru.ixrovo.jarcus2.R.id.i344_key_2;
		public static int i344_key_3 = ru.ixrovo.jarcus2.R.id.i344_key_3;
		public static int i344_key_4 = ru.ixrovo.jarcus2.R.id.i344_key_4;
		public static int i344_key_5 = ru.ixrovo.jarcus2.R.id.i344_key_5;
		public static int i344_key_6 = ru.ixrovo.jarcus2.R.id.i344_key_6;
		public static int i344_key_7 = ru.ixrovo.jarcus2.R.id.i344_key_7;
		public static int i344_key_8 = ru.ixrovo.jarcus2.R.id.i344_key_8;
		public static int i344_key_9 = ru.ixrovo.jarcus2.R.id.i344_key_9;
		public static int i344_key_dot = ru.ixrovo.jarcus2.R.id.i344_key_dot;
		public static int i344_key_ok = ru.ixrovo.jarcus2.R.id.i344_key_ok;
		public static int i344_key_edit = ru.ixrovo.jarcus2.R.id.i344_key_edit;
		public static int i344_key_down = ru.ixrovo.jarcus2.R.id.i344_key_down;
		public static int i344_key_up = ru.ixrovo.jarcus2.R.id.i344_key_up;
		public static int i344_key_cancel = ru.ixrovo.jarcus2.R.id.i344_key_cancel;
		public static int menu_items_list = ru.ixrovo.jarcus2.R.id.menu_items_list;
		public static int menu_no_btn = ru.ixrovo.jarcus2.R.id.menu_no_btn;
		public static int menu_yes_btn = ru.ixrovo.jarcus2.R.id.menu_yes_btn;
		public static int menu_cancel_btn = ru.ixrovo.jarcus2.R.id.menu_cancel_btn;
		public static int menu_timeout_counter = ru.ixrovo.jarcus2.R.id.menu_timeout_counter;
		public static int menu_title = ru.ixrovo.jarcus2.R.id.menu_title;
		public static int menu_descr = ru.ixrovo.jarcus2.R.id.menu_descr;
		public static int yesno_menu_ext_layout = ru.ixrovo.jarcus2.R.id.yesno_menu_ext_layout;
		public static int yesno_menu_ext_opname = ru.ixrovo.jarcus2.R.id.yesno_menu_ext_opname;
		public static int menu_operation_pan = ru.ixrovo.jarcus2.R.id.menu_operation_pan;
		public static int menu_operation_expiry_date = ru.ixrovo.jarcus2.R.id.menu_operation_expiry_date;
		public static int menu_operation_amount = ru.ixrovo.jarcus2.R.id.menu_operation_amount;
		public static int menu_operation_name = ru.ixrovo.jarcus2.R.id.menu_operation_name;
		public static int yesno_menu_ext_amount = ru.ixrovo.jarcus2.R.id.yesno_menu_ext_amount;
		public static int yesno_menu_ext_cardexp = ru.ixrovo.jarcus2.R.id.yesno_menu_ext_cardexp;
		public static int yesno_menu_ext_pan = ru.ixrovo.jarcus2.R.id.yesno_menu_ext_pan;
		public static int arcus_menu_item_caption = ru.ixrovo.jarcus2.R.id.arcus_menu_item_caption;
	}
	
	public static final class drawable {
		public static int style_transparent_button = ru.ixrovo.jarcus2.R.drawable.style_transparent_button;
		public static int style_transparent_button_green = ru.ixrovo.jarcus2.R.drawable.style_transparent_button_green;
		public static int style_transparent_button_red = ru.ixrovo.jarcus2.R.drawable.style_transparent_button_red;
		public static int style_transparent_button_yellow = ru.ixrovo.jarcus2.R.drawable.style_transparent_button_yellow;
	}
	
	public static final class color {
		public static int android_blue_btn = ru.ixrovo.jarcus2.R.color.android_blue_btn;
		public static int android_green_btn = ru.ixrovo.jarcus2.R.color.android_green_btn;
		public static int android_green_not_selected_btn = ru.ixrovo.jarcus2.R.color.android_green_not_selected_btn;
		public static int android_red_btn = ru.ixrovo.jarcus2.R.color.android_red_btn;
		public static int android_red_not_selected_btn = ru.ixrovo.jarcus2.R.color.android_red_not_selected_btn;
		public static int android_yellow_btn = ru.ixrovo.jarcus2.R.color.android_yellow_btn;
		public static int android_yellow_not_selected_btn = ru.ixrovo.jarcus2.R.color.android_yellow_not_selected_btn;
	}
}
