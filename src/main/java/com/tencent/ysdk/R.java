package com.tencent.ysdk;

public final class R {
	private R() {
	}

	public static final class anim {//anim目录下的资源
		public static final int unipay_anim_in_from_left = 2130771974;
		public static final int unipay_anim_in_from_right = 2130771975;
		public static final int unipay_anim_out_to_left = 2130771976;
		public static final int unipay_anim_out_to_right = 2130771977;

		private anim() {
		}
	}

	public static final class drawable {
		public static final int com_tencent_ysdk_common_close_ysdk = 2131099664;
		public static final int com_tencent_ysdk_phone_num_input_clear = 2131099781;
		public static final int unipay_icon_close = 2131100135;
		public static final int unipay_icon_refresh = 2131100136;
		public static final int unipay_icon_return = 2131100137;
		public static final int unipay_pic_load = 2131100138;
		public static final int unipay_pic_tipsbg_thin = 2131100139;

		private drawable() {
		}
	}

	public static final class id {
		public static final int com_tencent_ysdk_loadingIm = 2131165305;
		public static final int com_tencent_ysdk_login_activity_close = 2131165306;
		public static final int com_tencent_ysdk_qrCodeIm = 2131165342;
		public static final int com_tencent_ysdk_tipsTv = 2131165372;
		public static final int midas_header_back = 2131165736;
		public static final int midas_header_close = 2131165737;
		public static final int midas_header_layout = 2131165738;
		public static final int midas_header_refresh = 2131165739;
		public static final int midas_header_title = 2131165740;
		public static final int title = 2131165775;
		public static final int unipay_id_LoadingTxt = 2131165783;
		public static final int unipay_id_ProgressDialog = 2131165784;
		public static final int unipay_id_WebView = 2131165785;
		public static final int unipay_id_webview_layout = 2131165786;
		public static final int unipay_progress = 2131165787;

		private id() {
		}
	}

	public static final class layout {
		public static final int com_tencent_ysdk_activity_login = 2131230723;
		public static final int com_tencent_ysdk_qr = 2131230762;
		public static final int unipay_layout_activity_web = 2131230833;
		public static final int unipay_layout_activity_web_x5 = 2131230834;
		public static final int unipay_layout_loadding = 2131230835;
		public static final int unipay_view_header = 2131230836;

		private layout() {
		}
	}

	public static final class style {
		public static final int unipay_text = 2131558475;
		public static final int unipay_toast = 2131558476;

		private style() {
		}
	}

	public static final class xml {
		public static final int com_tencent_ysdk_fileprovider_path = 2131623936;

		private xml() {
		}
	}
}
