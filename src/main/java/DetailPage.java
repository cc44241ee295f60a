/**
 * Form that lists one download task's details (fileInfo) as labelled text rows: name, size, save
 * directory, URL, type, resume flag, status and, when the state is negative, the error payload. A
 * caller sets fileInfo and then calls showDetails, which appends the rows to the content. Both
 * onAction and onBack clear the content, so showDetails must run again to refill the form.
 * autoClose is turned off so the form stays up until its command is handled.
 */
public final class DetailPage extends BaseForm {
	private Command2 backButton = new Command2("返回", 2, 1);
	TaskInfo fileInfo;
	private TextBlock nameItem;
	private TextBlock sizeItem;
	private TextBlock pathItem;
	private TextBlock urlItem;
	private TextBlock detailsTitle;

	public final void onAction(Command2 c, Viewable s) {
		super.onAction(c, s);
		getContent().clearItems();
	}

	public DetailPage() {
        this((Attributes)null);
    }

	public DetailPage(Attributes attr) {
        super((String)null, attr, (byte)0);
        this.autoClose = false;
        this.addCommand(this.backButton);
        this.detailsTitle = null;
	}

	public final void showDetails() {
	        if (this.detailsTitle == null) {
	            // The title row is built once and reused across calls; every other row is created
	            // fresh each time.
	            this.detailsTitle = new TextBlock(null, "详细信息" , Utils.strings[214]);
	        }
	        this.getContent().addItem(this.detailsTitle);
	        this.nameItem = new TextBlock("文件名称" , this.fileInfo.title , Utils.strings[121]);
	        this.getContent().addItem(this.nameItem);
	        // Sizes of 1024 bytes or more show whole kilobytes rounded down (5000 bytes gives 4
	        // K). Sizes from 1 to 1023 bytes show in bytes, and zero or negative shows ???.
	        long bytesLoaded = this.fileInfo.bytesLoaded / 1024L;
	        if (bytesLoaded > 0L) {
	            this.sizeItem = new TextBlock("文件大小" , String.valueOf(bytesLoaded) + " K");
	        } else if (this.fileInfo.bytesLoaded > 0L) {
	            this.sizeItem = new TextBlock("文件大小" , String.valueOf(this.fileInfo.bytesLoaded) + " B");
	        } else {
	            this.sizeItem = new TextBlock("文件大小" , "???");
	        }
	        this.getContent().addItem((Component)this.sizeItem , Utils.strings[121]);
	        this.pathItem = new TextBlock("保存目录" , this.fileInfo.path , Utils.strings[121]);
	        this.getContent().addItem(this.pathItem);
	        this.urlItem = new TextBlock("网址" , this.fileInfo.url , Utils.strings[121]);
	        this.getContent().addItem(this.urlItem);
	        TextBlock type = this.fileInfo.bytesLoaded > 0L ? new TextBlock("资源类型" , this.fileInfo.status) : new TextBlock("资源类型" , "???");
	        this.getContent().addItem((Component)type , Utils.strings[121]);
	        TextBlock resume = this.fileInfo.bytesLoaded > 0L ? new TextBlock("是否支持断点续传" , this.fileInfo.paused ? "是" : "否") : new TextBlock("是否支持断点续传" , "???");
	        this.getContent().addItem((Component)resume , Utils.strings[121]);
	        TextBlock status = new TextBlock("状态" , DownloadManager.statusText(this.fileInfo.state));
	        this.getContent().addItem((Component)status , Utils.strings[121]);
	        if (this.fileInfo.state < 0) {
	            TextBlock error = new TextBlock("异常信息" , this.fileInfo.payload);
	            this.getContent().addItem((Component)error , Utils.strings[121]);
	        }
	    }

	public final void onBack() {
		getContent().clearItems();
	}
}
