/*
 * Shows a file's details in a full-width dialog window, for the item that
 * AbstractFolderActivity.getDirListItem() returned when this activity was constructed. If
 * UserDefault is not initialised, it opens the splash screen and closes instead. onCreate fills in
 * the icon, type, date and size. The name and path wait for onWindowFocusChanged, because they are
 * wrapped to the views' measured widths. autoSplit cuts text into width-limited pieces, and
 * textFormat joins them with line breaks, indenting follow-on lines by the same two spaces that
 * prefix every value.
 */
package com.raldanix.youtube;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @description 显示文件的详细资料（名称、路径、文件类型、修改时间、文件大小）
 */
public class FolderDetailDialog extends Activity {

	private ImageView ivIcon;
	private TextView tvTitle;
	private TextView tvName;
	private TextView tvPath;
	private TextView tvType;
	private TextView tvDate;
	private TextView tvSize;

	/**
	 * Read once at construction from shared state, so the dialog shows whichever item was stored
	 * before it was launched.
	 */
	private DirListItem item = AbstractFolderActivity.getDirListItem();
	private final String space = "  ";
	private int layoutWidth = 0;// 控件宽度

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!UserDefault.isInit()) {
			startActivity(new Intent(this, SplashScreenActivity.class));
			finish();
		} else {
			setContentView(R.layout.folder_detail);
			ViewGroup.LayoutParams params = getWindow().getAttributes();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;// 控制Dialog宽度
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;// 控制Dialog高度
			getWindow().setAttributes((WindowManager.LayoutParams) params);

			// 1.初始化控件
			ivIcon = (ImageView) findViewById(R.id.folder_detail_icon);
			tvTitle = (TextView) findViewById(R.id.folder_detail_title);
			tvName = (TextView) findViewById(R.id.folder_detail_name);
			tvPath = (TextView) findViewById(R.id.folder_detail_path);
			tvType = (TextView) findViewById(R.id.folder_detail_type);
			tvDate = (TextView) findViewById(R.id.folder_detail_date);
			tvSize = (TextView) findViewById(R.id.folder_detail_size);

			// 2.设置数据
			ivIcon.setImageResource(item.getIconResource());
			// The item's type is used directly as an index into the files_type string array.
			tvType.setText(space + typeFormat(item.getType()));
			tvDate.setText(space + dateFormat(item.getDate()));
			tvSize.setText(space + sizeFormat(item.getContentLength()));
		}

	}

	/**
	 * 在TextView.length（）和getWidth（）不为0的时候才进行设置，否则设置无效。
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		tvTitle.setText(item.getName());
		// Widths are zero before layout, which is why the wrapping runs here. It may run again on
		// focus loss, and each run rebuilds the text from the item.
		tvName.setText(space + textFormat(item.getName(), tvName.getPaint(), tvName.getWidth()));
		tvPath.setText(space + textFormat(item.getPath(), tvPath.getPaint(), tvPath.getWidth()));
	}

	/**
	 * 格式化textView的文本段落
	 * 
	 * @param text
	 *            文本内容
	 * @param paint
	 *            textView的画笔
	 * @param width
	 *            textView的宽度
	 * @return
	 */
	private String textFormat(String text, Paint paint, int width) {

		String s = "";
		// Forty pixels are kept back from the view width as a margin.
		String[] texts = autoSplit(text, paint, width - 40);
		int length = 0;// 行数
		// autoSplit fills its array from the front and leaves unused trailing slots null, so
		// counting non-null entries gives the real number of lines.
		for (int i = 0; i < texts.length; i++) {
			if (texts[i] != null) {
				length++;
			}
		}
		for (int i = 0; i < length; i++) {
			if (i < length - 1) {// 不是最后一行的时候
				// Lines "a", "b", "c" become "a\n  b\n  c". The caller adds the first line's two
				// spaces.
				s += texts[i] + "\n" + space;
			} else {
				s += texts[i];
			}
		}

		return s;
	}

	/**
	 * 日期格式化
	 * 
	 * @param date
	 * @return
	 */
	private String dateFormat(Date date) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
		return dateFormat.format(item.getDate());
	}

	/**
	 * 文件类型格式化
	 * 
	 * @param type
	 * @return
	 */
	private String typeFormat(int type) {
		String[] array = getResources().getStringArray(R.array.files_type);
		return array[type];
	}

	/**
	 * 文件大小格式化
	 * 
	 * @param size
	 * @return
	 */
	private String sizeFormat(long size) {
		NumberFormat nf = NumberFormat.getInstance();
		String s = null;
		// Each division by 1024 raises the unit. For 1,536 bytes, ret is 1.5 and type is 1, giving
		// "1.5 KB (1,536 bytes)". For 5,242,880 bytes, 5120 is divided again to 5.0 with type 2,
		// giving MB. Under 1,024 bytes, type stays 0 and only the byte count is shown.
		double ret = (double) size / 1024;
		int type = 0;

		if (ret >= 1) {
			type++;
		}
		while (ret > 1024) {
			ret /= 1024.0;
			type++;
		}

		if (type > 0) {// 仅保留2位小数点
			BigDecimal b = new BigDecimal(ret);
			ret = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		}

		// The exact byte count is always shown with the locale's grouping separators.
		String str_size = nf.format(size);
		switch (type) {
		case 0:
			s = str_size + " bytes";
			break;
		case 1:
			s = ret + " KB" + " (" + str_size + " bytes)";
			break;
		case 2:
			s = ret + " MB" + " (" + str_size + " bytes)";
			break;
		case 3:
			s = ret + " GB" + " (" + str_size + " bytes)";
			break;
		case 4:
			s = ret + " TB" + " (" + str_size + " bytes)";
			break;
		}

		return s;
	}

	/**
	 * 根据宽度进行对字符串的拆分
	 * 
	 * @param content
	 *            内容
	 * @param p
	 *            画笔
	 * @param width
	 *            宽度
	 * @return
	 */
	private String[] autoSplit(String content, Paint p, float width) {
		// Text that already fits is returned as one line.
		int length = content.length();
		float textWidth = p.measureText(content);
		if (textWidth <= width) {
			return new String[] { content };
		}

		int start = 0, end = 1, i = 0;
		// The array size is an estimate from total width over line width. It can exceed the lines
		// actually produced.
		int lines = (int) Math.ceil(textWidth / width);
		String[] lineTexts = new String[lines];
		while (start < length) {
			// The piece grows one character at a time. When it first measures wider than width, it
			// becomes a line ending at that character, and the next line starts after it.
			if (p.measureText(content, start, end) > width) {
				// 文本宽度超出控件宽度时，则截断文本
				lineTexts[i++] = (String) content.subSequence(start, end);
				start = end;
			}
			// The last piece that never passes the width becomes the final line.
			if (end == length && start < end) {
				// 不足宽度时，文本接到最后了
				lineTexts[i] = (String) content.subSequence(start, end);
				break;
			}
			end += 1;
		}

		return lineTexts;
	}

}
