/*
 * Starts the app process. It sets up local database storage, crash reporting, the service
 * registry, the stored user, the session object, push, analytics and the FMAgent SDK, then fills
 * the rate table used for amount calculations. onCreate runs these steps in a fixed order on the
 * main thread, and every registered service is built with this Application as its context.
 * onTerminate closes the database context that onCreate opened.
 */
package com.evsania.hcreditshort;

import cn.tongdun.android.shell.FMAgent;
import cn.tongdun.android.shell.exception.FMException;

import com.igexin.sdk.PushManager;
import com.orm.SugarContext;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.business.account.AccountServiceImpl;
import com.evsania.hcreditshort.business.address.AddressSubmitService;
import com.evsania.hcreditshort.business.address.AddressSubmitServiceImpl;
import com.evsania.hcreditshort.business.archive.ArchiveModel;
import com.evsania.hcreditshort.business.archive.ArchiveModelImpl;
import com.evsania.hcreditshort.business.bank.BankApi;
import com.evsania.hcreditshort.business.bank.BankApiImpl;
import com.evsania.hcreditshort.business.card.CardSubmitter;
import com.evsania.hcreditshort.business.card.CardSubmitterImpl;
import com.evsania.hcreditshort.business.contact.ContactService;
import com.evsania.hcreditshort.business.contact.ContactServiceImpl;
import com.evsania.hcreditshort.business.file.FileService;
import com.evsania.hcreditshort.business.file.FileServiceImpl;
import com.evsania.hcreditshort.business.loan.LoanService;
import com.evsania.hcreditshort.business.loan.LoanServiceImpl;
import com.evsania.hcreditshort.business.loan.PaymentService;
import com.evsania.hcreditshort.business.loan.PaymentServiceImpl;
import com.evsania.hcreditshort.business.loan.RepayService;
import com.evsania.hcreditshort.business.loan.RepayServiceImpl;
import com.evsania.hcreditshort.business.media.SubmitManager;
import com.evsania.hcreditshort.business.media.SubmitManagerImpl;
import com.evsania.hcreditshort.business.message.MessageService;
import com.evsania.hcreditshort.business.message.MessageServiceImpl;
import com.evsania.hcreditshort.business.upload.DataUploader;
import com.evsania.hcreditshort.business.upload.DataUploaderImpl;
import com.evsania.hcreditshort.net.AmountLimits;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.manager.BaseApplication;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.service.getui.PushReceiveService;
import com.evsania.hcreditshort.service.getui.PushService;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;

public class EvsaNiaApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Sugar ORM needs this call before any record is read or saved, so it comes before the
        // other setup steps.
        SugarContext.init(this);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // Registration runs early in onCreate, so the registry is filled before any screen can
        // start and look a service up.
        registerServices();
        // Loads any saved user from storage. Every later UserContext call reads or writes the user
        // file through the context stored here, so this must run before them.
        UserContext.init(this);
        session.getInstance().init(getApplicationContext());
        initPush();
        configureAnalytics();
        // An FMException is only printed. Startup carries on without the agent instead of stopping
        // the app.
        try {
            FMAgent.init(this, "production");
        } catch (FMException e) {
            e.printStackTrace();
        }

        //金额计算利率
        AmountLimits.rates.put(1, new BigDecimal("0.02"));
        // These entries and the 0.02 entry above use string constructors, so each rate keeps its
        // exact decimal value: 0.017 stays 0.017 and does not become the nearest binary double.
        // Keys 1, 2 and 3 each get their own rate.
        AmountLimits.rates.put(2, new BigDecimal("0.017"));
        AmountLimits.rates.put(3, new BigDecimal("0.015"));
    }

    private void configureAnalytics() {
        MobclickAgent.b(false);
        MobclickAgent.a(true);
    }

    private void initPush() {
        // The service class is passed at initialise time, and the intent service is registered
        // right after. Both calls use the application context, so neither holds on to an activity.
        PushManager.getInstance().initialize(getApplicationContext(), PushService.class);
        PushManager.getInstance().registerPushIntentService(getApplicationContext(), PushReceiveService.class);
    }

    /**
     * Each interface class is a key that maps to one implementation built with this Application.
     * The loan package has its own AccountService, so it is written with its full name to keep it
     * apart from the imported account AccountService. The two are registered under different keys.
     */
    private void registerServices() {
        ServiceManager.register(AccountService.class, new AccountServiceImpl(this));
        ServiceManager.register(com.evsania.hcreditshort.business.loan.AccountService.class, new com.evsania.hcreditshort.business.loan.AccountServiceImpl(this));
        ServiceManager.register(CardSubmitter.class, new CardSubmitterImpl(this));
        ServiceManager.register(BankApi.class, new BankApiImpl(this));
        ServiceManager.register(AddressSubmitService.class, new AddressSubmitServiceImpl(this));
        ServiceManager.register(ContactService.class, new ContactServiceImpl(this));
        ServiceManager.register(ArchiveModel.class, new ArchiveModelImpl(this));
        ServiceManager.register(FileService.class, new FileServiceImpl(this));
        ServiceManager.register(DataUploader.class, new DataUploaderImpl(this));
        ServiceManager.register(MessageService.class, new MessageServiceImpl(this));
        ServiceManager.register(RepayService.class, new RepayServiceImpl(this));
        ServiceManager.register(PaymentService.class, new PaymentServiceImpl(this));
        ServiceManager.register(LoanService.class, new LoanServiceImpl(this));
        ServiceManager.register(SubmitManager.class, new SubmitManagerImpl(this));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Closes the database context opened in onCreate. Android normally calls onTerminate only
        // in emulated processes, so on real devices this step may not run.
        SugarContext.terminate();
    }
}
