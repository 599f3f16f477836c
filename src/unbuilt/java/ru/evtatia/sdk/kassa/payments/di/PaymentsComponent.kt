/*
 * Builds the payments SDK's object graph by hand, in the style of a Dagger component. The
 * constructor takes module instances plus the context and checkout parameters, and its init block
 * runs setup once. Setup creates each Provider after the providers it depends on and stores it in
 * a lateinit field. Bindings wrapped in DoubleCheck hand out one shared instance for the life of
 * the component; the rest are passed along as plain factories. createViewModelFactory then exposes
 * six ViewModel providers under string keys, which is how screens reach the graph.
 */
package ru.evtatia.sdk.kassa.payments.di

import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelKeyedFactory
import androidx.lifecycle.ViewModelProvider

import com.yandex.metrica.IReporter

import dagger.internal.DoubleCheck
import dagger.internal.InstanceFactory
import dagger.internal.MapBuilder
import dagger.internal.Preconditions

import javax.inject.Provider

import okhttp3.OkHttpClient

import ru.evtatia.sdk.auth.account.AccountRepository
import ru.evtatia.sdk.kassa.payments.checkoutParameters.PaymentParameters
import ru.evtatia.sdk.kassa.payments.checkoutParameters.TestParameters
import ru.evtatia.sdk.kassa.payments.checkoutParameters.UiParameters
import ru.evtatia.sdk.kassa.payments.config.ConfigModule
import ru.evtatia.sdk.kassa.payments.config.ConfigRepository
import ru.evtatia.sdk.kassa.payments.config.ConfigRepositoryFactory
import ru.evtatia.sdk.kassa.payments.contract.ContractRepository
import ru.evtatia.sdk.kassa.payments.contract.di.ContractModule
import ru.evtatia.sdk.kassa.payments.contract.di.ContractRepositoryFactory
import ru.evtatia.sdk.kassa.payments.contract.di.ContractViewModelFactory
import ru.evtatia.sdk.kassa.payments.contract.di.LogoutRepositoryFactory
import ru.evtatia.sdk.kassa.payments.contract.di.LogoutUseCaseFactory
import ru.evtatia.sdk.kassa.payments.contract.di.TokenizeRepositoryFactory
import ru.evtatia.sdk.kassa.payments.errorFormatter.ErrorFormatter
import ru.evtatia.sdk.kassa.payments.extensions.ApiClient
import ru.evtatia.sdk.kassa.payments.http.HttpClientConfig
import ru.evtatia.sdk.kassa.payments.logout.LogoutUseCase
import ru.evtatia.sdk.kassa.payments.metrics.EventReporter
import ru.evtatia.sdk.kassa.payments.metrics.MetricsCollector
import ru.evtatia.sdk.kassa.payments.metrics.MetricsLogger
import ru.evtatia.sdk.kassa.payments.metrics.MetricsParamProvider
import ru.evtatia.sdk.kassa.payments.metrics.MetricsReporter
import ru.evtatia.sdk.kassa.payments.metrics.MetricsSender
import ru.evtatia.sdk.kassa.payments.model.ModelRepository
import ru.evtatia.sdk.kassa.payments.navigation.Router
import ru.evtatia.sdk.kassa.payments.payment.PaymentContractRepository
import ru.evtatia.sdk.kassa.payments.payment.PaymentFinalizer
import ru.evtatia.sdk.kassa.payments.payment.PaymentInfoRepository
import ru.evtatia.sdk.kassa.payments.payment.PaymentRepository
import ru.evtatia.sdk.kassa.payments.payment.PaymentService
import ru.evtatia.sdk.kassa.payments.payment.PaymentStorage
import ru.evtatia.sdk.kassa.payments.payment.googlePay.GooglePayRepository
import ru.evtatia.sdk.kassa.payments.payment.loadOptionList.OptionListLoader
import ru.evtatia.sdk.kassa.payments.payment.loadPaymentInfo.PaymentInfoLoader
import ru.evtatia.sdk.kassa.payments.payment.tokenize.TokenizeRepository
import ru.evtatia.sdk.kassa.payments.payment.unbindCard.UnbindCardGateway
import ru.evtatia.sdk.kassa.payments.paymentAuth.PaymentAuthCoordinator
import ru.evtatia.sdk.kassa.payments.paymentAuth.PaymentAuthInteractor
import ru.evtatia.sdk.kassa.payments.paymentAuth.PaymentAuthRepository
import ru.evtatia.sdk.kassa.payments.paymentAuth.PaymentAuthUseCase
import ru.evtatia.sdk.kassa.payments.paymentAuth.di.PaymentAuthCoordinatorFactory
import ru.evtatia.sdk.kassa.payments.paymentAuth.di.PaymentAuthInteractorFactory
import ru.evtatia.sdk.kassa.payments.paymentAuth.di.PaymentAuthModule
import ru.evtatia.sdk.kassa.payments.paymentAuth.di.PaymentAuthProcessorFactory
import ru.evtatia.sdk.kassa.payments.paymentAuth.di.PaymentAuthRepositoryFactory
import ru.evtatia.sdk.kassa.payments.paymentAuth.di.PaymentAuthSessionFactory
import ru.evtatia.sdk.kassa.payments.paymentAuth.di.PaymentAuthUseCaseFactory
import ru.evtatia.sdk.kassa.payments.paymentAuth.di.PaymentAuthViewModelFactory
import ru.evtatia.sdk.kassa.payments.paymentOptionList.OptionListNavigator
import ru.evtatia.sdk.kassa.payments.paymentOptionList.OptionListRepository
import ru.evtatia.sdk.kassa.payments.paymentOptionList.OptionListUseCase
import ru.evtatia.sdk.kassa.payments.paymentOptionList.unbind.UnbindPaymentOptionUseCase
import ru.evtatia.sdk.kassa.payments.secure.SecureCipher
import ru.evtatia.sdk.kassa.payments.secure.SecureCodec
import ru.evtatia.sdk.kassa.payments.secure.SecureKeyStore
import ru.evtatia.sdk.kassa.payments.secure.SecureSession
import ru.evtatia.sdk.kassa.payments.secure.SecureStorage
import ru.evtatia.sdk.kassa.payments.tmx.TmxProfilingTool
import ru.evtatia.sdk.kassa.payments.tokenize.TokenizeUseCase
import ru.evtatia.sdk.kassa.payments.tokenize.di.TokenizeModule
import ru.evtatia.sdk.kassa.payments.tokenize.di.TokenizeUseCaseFactory
import ru.evtatia.sdk.kassa.payments.tokenize.di.TokenizeViewModelFactory
import ru.evtatia.sdk.kassa.payments.unbind.UnbindRepository
import ru.evtatia.sdk.kassa.payments.unbind.di.UnbindCardGatewayFactory
import ru.evtatia.sdk.kassa.payments.unbind.di.UnbindModule
import ru.evtatia.sdk.kassa.payments.unbind.di.UnbindRepositoryFactory
import ru.evtatia.sdk.kassa.payments.unbind.di.UnbindViewModelFactory
import ru.evtatia.sdk.kassa.payments.userAuth.UserAuthRepository
import ru.evtatia.sdk.kassa.payments.userAuth.di.AccountRepositoryFactory
import ru.evtatia.sdk.kassa.payments.userAuth.di.MetricsParamProviderFactory
import ru.evtatia.sdk.kassa.payments.userAuth.di.MetricsSenderFactory
import ru.evtatia.sdk.kassa.payments.userAuth.di.MoneyAuthViewModelFactory
import ru.evtatia.sdk.kassa.payments.userAuth.di.PaymentServiceFactory
import ru.evtatia.sdk.kassa.payments.userAuth.di.UserAuthGatewayFactory
import ru.evtatia.sdk.kassa.payments.userAuth.di.UserAuthModule
import ru.evtatia.sdk.kassa.payments.userAuth.di.UserAuthRepositoryFactory
import ru.evtatia.sdk.tmx.TmxProfiler

/**
 * Each module argument is matched to its factory by its type, and for most of them the parameter
 * name differs from the type. For example, userAuthModule is a SecureModule that builds the secure
 * storage, key store, cipher and codec. merchantId is the only nullable input.
 */
class PaymentsComponent(
    appModule: ViewModelFactoryModule,
    paymentOptionListModule: PreferencesModule,
    userAuthModule: SecureModule,
    paymentModule: SessionModule,
    paymentOptionListViewModelModule: PaymentStorageModule,
    moneyAuthModule: ReporterModule,
    metricsModule: MetricsModule,
    errorModule: OkHttpModule,
    networkModule: NetworkModule,
    tokenizeModule: PaymentMethodsModule,
    commonModule: PaymentOptionsModule,
    loadOptionListModule: OptionListModule,
    paymentInfoModule: UtilsModule,
    unbindUserAuthModule: UserAuthModule,
    contractModule: ContractModule,
    paymentAuthModule: PaymentAuthModule,
    configModule: ConfigModule,
    unbindModule: UnbindModule,
    tokenizeComponentModule: TokenizeModule,
    context: Context,
    paymentParameters: PaymentParameters,
    testParameters: TestParameters,
    uiParameters: UiParameters,
    merchantId: String?
) : PaymentsComponentApi {
    /**
     * Only these seven constructor arguments are kept as properties; setup consumes the rest, and
     * they are reachable afterwards only through the providers built from them. They are assigned
     * before the init block runs, because Kotlin runs property initializers and init blocks in the
     * order they appear in the body.
     */
    val uiParameters = uiParameters
    val commonModule = commonModule
    val context = context
    val appModule = appModule
    val paymentParameters = paymentParameters
    val testParameters = testParameters
    val networkModule = networkModule

    /**
     * Until setup returns, every lateinit provider field below is unassigned, and reading one
     * throws UninitializedPropertyAccessException. Running setup from init means a finished
     * component always has all of them set.
     */
    init {
        setup(paymentOptionListModule, userAuthModule, paymentModule, paymentOptionListViewModelModule, moneyAuthModule, metricsModule, errorModule, networkModule, tokenizeModule, commonModule, loadOptionListModule, paymentInfoModule, unbindUserAuthModule, contractModule, paymentAuthModule, configModule, unbindModule, tokenizeComponentModule, context, paymentParameters, testParameters, uiParameters, merchantId)
    }

    /**
     * Each call builds a new factory, but it reads the provider fields at that moment, so every
     * factory shares the same memoized bindings. The six string keys are the only link between a
     * caller and its ViewModel provider, and the map is sized for exactly these six.
     * checkNotNullFromProvides throws NullPointerException if the result is null.
     */
    override fun createViewModelFactory(): ViewModelProvider.Factory = Preconditions.checkNotNullFromProvides(
        ViewModelKeyedFactory(
            MapBuilder.newMapBuilder<String, Provider<ViewModel>>(6)
                .put("PaymentOptionList", this.paymentOptionListViewModelFactory)
                .put("MoneyAuth", this.moneyAuthViewModelFactory)
                .put("CONTRACT", this.contractViewModelFactory)
                .put("PAYMENT_AUTH", this.paymentAuthViewModelFactory)
                .put("UNBIND_CARD", this.unbindViewModelFactory)
                .put("TOKENIZE", this.tokenizeViewModelFactory)
                .build()
        )
    )

    // Builds the provider graph; scoped bindings are wrapped in DoubleCheck.
    fun setup(paymentOptionListModule: PreferencesModule, userAuthModule: SecureModule, paymentModule: SessionModule, paymentOptionListViewModelModule: PaymentStorageModule, moneyAuthModule: ReporterModule, metricsModule: MetricsModule, errorModule: OkHttpModule, networkModule: NetworkModule, tokenizeModule: PaymentMethodsModule, commonModule: PaymentOptionsModule, loadOptionListModule: OptionListModule, paymentInfoModule: UtilsModule, unbindUserAuthModule: UserAuthModule, contractModule: ContractModule, paymentAuthModule: PaymentAuthModule, configModule: ConfigModule, unbindModule: UnbindModule, tokenizeComponentModule: TokenizeModule, context: Context, paymentParameters: PaymentParameters, testParameters: TestParameters, uiParameters: UiParameters, merchantId: String?) {

        // InstanceFactory.create rejects a null value and returns the same Context on every get();
        // every binding that needs a Context goes through this provider.
        val contextProvider = InstanceFactory.create(context)
        this.contextProvider = contextProvider

        // The first get() builds the formatter from paymentInfoModule and the context; later calls
        // return that same instance.
        val errorFormatterProvider = DoubleCheck.provider(ErrorFormatterFactory(paymentInfoModule, contextProvider))
        this.errorFormatterProvider = errorFormatterProvider

        // Because this is memoized, metricsProvider, metricsEventProvider, reporterProvider1 and
        // metricsLoggerProvider all wrap one shared IReporter.
        val reporterProvider = DoubleCheck.provider(ReporterFactory(moneyAuthModule, contextProvider))
        this.reporterProvider = reporterProvider

        // This MetricsReporter goes to each of the six ViewModel factories and to the metrics
        // collector, so they all report through the same instance.
        val metricsProvider = DoubleCheck.provider(MetricsReporterFactory(metricsModule, reporterProvider))
        this.metricsProvider = metricsProvider

        // The test parameters feed more bindings than any other input: preferences, storage, HTTP,
        // config, loaders, auth and the ViewModel factories.
        val testParametersProvider = InstanceFactory.create(testParameters)
        this.testParametersProvider = testParametersProvider

        // This is not wrapped in DoubleCheck, so the component keeps no SharedPreferences of its
        // own. The factory draws on the test parameters as well as the context, and its result
        // backs the secure storage, the secure session and the payment storage.
        val sharedPreferencesProvider = SharedPreferencesFactory(paymentOptionListModule, contextProvider, testParametersProvider)
        this.sharedPreferencesProvider = sharedPreferencesProvider

        // This is memoized over the shared preferences. The cipher, the codec and the logout
        // repository all receive this one provider.
        val secureStorageProvider = DoubleCheck.provider(SecureStorageFactory(userAuthModule, sharedPreferencesProvider))
        this.secureStorageProvider = secureStorageProvider

        // This must be created before the key store below, which takes the EventReporter as a
        // dependency; it wraps the same IReporter as metricsProvider.
        val metricsEventProvider = DoubleCheck.provider(EventReporterFactory(metricsModule, reporterProvider))
        this.metricsEventProvider = metricsEventProvider

        // The key store is built from the context and the event reporter, and is memoized so that
        // the cipher, codec and logout path share one store.
        val secureKeyProvider = DoubleCheck.provider(SecureKeyStoreFactory(userAuthModule, contextProvider, metricsEventProvider))
        this.secureKeyProvider = secureKeyProvider

        // The cipher and the codec below take the same storage and key-store providers. Since both
        // of those are memoized, the two operate on one storage instance and one key store.
        val secureCipherProvider = DoubleCheck.provider(SecureCipherFactory(userAuthModule, secureStorageProvider, secureKeyProvider))
        this.secureCipherProvider = secureCipherProvider

        val secureCodecProvider = DoubleCheck.provider(SecureCodecFactory(userAuthModule, secureStorageProvider, secureKeyProvider))
        this.secureCodecProvider = secureCodecProvider

        // The session combines preferences, cipher and codec. It is memoized, and it is the most
        // widely injected binding here: storage, service, loaders, auth, unbind, contract,
        // tokenize and several ViewModel factories all get this one instance.
        val secureSessionProvider = DoubleCheck.provider(SecureSessionFactory(paymentModule, sharedPreferencesProvider, secureCipherProvider, secureCodecProvider))
        this.secureSessionProvider = secureSessionProvider

        // The payment storage is built on the secure session, preferences and test parameters, and
        // is memoized. The metrics sender, logout, money auth and payment auth interactor all read
        // the same storage.
        val paymentProvider = DoubleCheck.provider(PaymentStorageFactory(paymentOptionListViewModelModule, secureSessionProvider, sharedPreferencesProvider, testParametersProvider))
        this.paymentProvider = paymentProvider

        // The service reads the session and the test parameters, and it must exist before the
        // metrics sender, contract repository and tokenize use case, which take it.
        val paymentServiceProvider = DoubleCheck.provider(PaymentServiceFactory(unbindUserAuthModule, testParametersProvider, secureSessionProvider))
        this.paymentServiceProvider = paymentServiceProvider

        // The sender depends on both the storage and the service, so it comes after both.
        val metricsSenderProvider = DoubleCheck.provider(MetricsSenderFactory(unbindUserAuthModule, paymentProvider, paymentServiceProvider))
        this.metricsSenderProvider = metricsSenderProvider

        // This wraps the checkout parameters; create rejects null, and the same object is returned
        // on every get().
        val paymentParametersProvider = InstanceFactory.create(paymentParameters)
        this.paymentParametersProvider = paymentParametersProvider

        // This is not memoized here. It is built from errorModule, an OkHttpModule, using the
        // context and test parameters, and its only consumer in this graph is the ApiClient
        // factory below.
        val okHttpClientProvider = OkHttpClientFactory(errorModule, contextProvider, testParametersProvider)
        this.okHttpClientProvider = okHttpClientProvider

        // This is kept only as a local. The memoized binding from ReporterLoggerFactory sits over
        // the shared IReporter and is handed to both the ApiClient factory and the config
        // repository, so both receive the same instance.
        val reporterProvider1 = DoubleCheck.provider(ReporterLoggerFactory(metricsModule, testParametersProvider, reporterProvider))

        // The ApiClient is not memoized; it is composed from the OkHttpClient provider and the
        // reporter binding above.
        val extensionsProvider = ApiClientFactory(networkModule, contextProvider, okHttpClientProvider, reporterProvider1)
        this.extensionsProvider = extensionsProvider

        // The config repository needs the ApiClient, so network access precedes config. It is
        // memoized, and the HTTP config, loaders, Google Pay, navigator and two ViewModel
        // factories all read this one repository.
        val configProvider = DoubleCheck.provider(ConfigRepositoryFactory(configModule, contextProvider, extensionsProvider, reporterProvider1, testParametersProvider))
        this.configProvider = configProvider

        // The HttpClientConfig is derived from the config repository and is therefore created
        // after it. It is not memoized, and it feeds the loaders, gateways, account repository,
        // payment auth coordinator and tokenize repository.
        val httpClientProvider = HttpClientConfigFactory(networkModule, configProvider)
        this.httpClientProvider = httpClientProvider

        // The loader combines nine providers, including network, session, metrics and config, and
        // is memoized, so every option list load goes through one loader.
        val optionListLoaderProvider = DoubleCheck.provider(OptionListLoaderFactory(loadOptionListModule, contextProvider, httpClientProvider, extensionsProvider, paymentParametersProvider, testParametersProvider, secureSessionProvider, metricsEventProvider, configProvider))
        this.optionListLoaderProvider = optionListLoaderProvider

        // The repository is built from commonModule alone and memoized. Both the info repository
        // and the contract repository below wrap this same PaymentRepository.
        val paymentRepositoryProvider = DoubleCheck.provider(PaymentRepositoryFactory(commonModule))
        this.paymentRepositoryProvider = paymentRepositoryProvider

        val paymentInfoProvider = DoubleCheck.provider(PaymentInfoRepositoryFactory(commonModule, paymentRepositoryProvider))
        this.paymentInfoProvider = paymentInfoProvider

        // The info loader is not memoized; it is built from tokenizeModule with HTTP, API client,
        // session and parameters.
        val loadPaymentInfoProvider = PaymentInfoLoaderFactory(tokenizeModule, httpClientProvider, extensionsProvider, secureSessionProvider, paymentParametersProvider, testParametersProvider)
        this.loadPaymentInfoProvider = loadPaymentInfoProvider

        // The contract repository is memoized and passed to over ten other bindings, among them
        // Google Pay, logout, unbind, contract and tokenize, so they all see one contract state.
        val paymentContractProvider = DoubleCheck.provider(PaymentContractRepositoryFactory(commonModule, paymentRepositoryProvider))
        this.paymentContractProvider = paymentContractProvider

        // The Google Pay repository needs the contract repository and config, so it comes after
        // both.
        val googlePayProvider = DoubleCheck.provider(GooglePayRepositoryFactory(tokenizeModule, contextProvider, paymentParametersProvider, testParametersProvider, paymentContractProvider, metricsEventProvider, configProvider))
        this.googlePayProvider = googlePayProvider

        // The finalizer is memoized, and the option list use case and the contract repository
        // share this one instance.
        val paymentFinalizerProvider = DoubleCheck.provider(PaymentFinalizerFactory(paymentInfoModule))
        this.paymentFinalizerProvider = paymentFinalizerProvider

        // This is memoized from commonModule; the option list use case, the option list ViewModel
        // and the contract ViewModel read the same repository.
        val paymentOptionListProvider = DoubleCheck.provider(OptionListRepositoryFactory(commonModule))
        this.paymentOptionListProvider = paymentOptionListProvider

        // Despite its name, this provides OptionListUseCase, built from ten providers. Because it
        // is memoized, the option list and money auth ViewModel factories both work with one use
        // case.
        val optionListViewModelProvider = DoubleCheck.provider(OptionListUseCaseFactory(commonModule, paymentParametersProvider, optionListLoaderProvider, paymentInfoProvider, loadPaymentInfoProvider, paymentProvider, googlePayProvider, paymentFinalizerProvider, paymentContractProvider, paymentOptionListProvider))
        this.optionListViewModelProvider = optionListViewModelProvider

        // createNullable accepts the nullable merchantId, so get() may return null here; this is
        // the only nullable binding in the graph.
        val merchantIdProvider = InstanceFactory.createNullable(merchantId)
        this.merchantIdProvider = merchantIdProvider

        // The param provider is memoized from the unbind user-auth module with no other inputs,
        // and it is shared by the metrics collector and several ViewModel factories.
        val metricsReporterProvider = DoubleCheck.provider(MetricsParamProviderFactory(unbindUserAuthModule))
        this.metricsReporterProvider = metricsReporterProvider

        // The payment auth repository is memoized over the test parameters and the session.
        // Logout, the payment auth interactor and the tokenize use case share it.
        val paymentAuthProvider = DoubleCheck.provider(PaymentAuthRepositoryFactory(paymentAuthModule, testParametersProvider, secureSessionProvider))
        this.paymentAuthProvider = paymentAuthProvider

        // This TmxProfilingTool from paymentInfoModule is a separate binding from the TmxProfiler
        // built later with a context. The coordinator and the tokenize repository take both.
        val tmxProfilerProvider = DoubleCheck.provider(TmxProfilingToolFactory(paymentInfoModule))
        this.tmxProfilerProvider = tmxProfilerProvider

        // This is kept only as a local. The logout repository reaches nearly all stored state:
        // storage, session, auth, both secure layers, the Tmx tool and the contract repository.
        // Neither it nor the LogoutUseCase provider that wraps it is memoized.
        val logoutRepositoryFactory = LogoutRepositoryFactory(contractModule, contextProvider, paymentProvider, secureSessionProvider, paymentAuthProvider, tmxProfilerProvider, paymentParametersProvider, secureStorageProvider, secureCipherProvider, secureKeyProvider, secureCodecProvider, paymentContractProvider)
        val logoutProvider = LogoutUseCaseFactory(contractModule, logoutRepositoryFactory)
        this.logoutProvider = logoutProvider

        // The model repository is not memoized; it is built from the context and both parameter
        // objects.
        val modelProvider = ModelRepositoryFactory(paymentInfoModule, contextProvider, paymentParametersProvider, testParametersProvider)
        this.modelProvider = modelProvider

        // The unbind gateway is memoized, so the unbind-payment-option use case and the unbind
        // repository share one gateway.
        val unbindCardProvider = DoubleCheck.provider(UnbindCardGatewayFactory(unbindModule, httpClientProvider, paymentParametersProvider, secureSessionProvider, testParametersProvider, extensionsProvider))
        this.unbindCardProvider = unbindCardProvider

        val unbindPaymentOptionProvider = DoubleCheck.provider(UnbindPaymentOptionUseCaseFactory(commonModule, unbindCardProvider, paymentContractProvider))
        this.unbindPaymentOptionProvider = unbindPaymentOptionProvider

        // The navigator is built from config and memoized. Besides the option list ViewModel, the
        // tokenize repository also receives this same navigator.
        val navigatorProvider = DoubleCheck.provider(OptionListNavigatorFactory(commonModule, configProvider))
        this.navigatorProvider = navigatorProvider

        // None of the six ViewModel providers is wrapped in DoubleCheck, this one included. It
        // gathers fifteen dependencies and is registered under the "PaymentOptionList" key.
        val paymentOptionListViewModelFactory = PaymentOptionListViewModelFactory(commonModule, contextProvider, optionListViewModelProvider, paymentParametersProvider, merchantIdProvider, metricsProvider, metricsSenderProvider, metricsReporterProvider, logoutProvider, modelProvider, unbindPaymentOptionProvider, paymentOptionListProvider, navigatorProvider, testParametersProvider, configProvider)
        this.paymentOptionListViewModelFactory = paymentOptionListViewModelFactory

        // This is kept only as a local, and its only consumer is the user auth repository on the
        // next line.
        val userAuthProviderProvider = DoubleCheck.provider(UserAuthGatewayFactory(unbindUserAuthModule, contextProvider, paymentParametersProvider, httpClientProvider))

        val userAuthProvider = DoubleCheck.provider(UserAuthRepositoryFactory(unbindUserAuthModule, userAuthProviderProvider))
        this.userAuthProvider = userAuthProvider

        // Registered under "MoneyAuth"; it shares the option list use case, session and storage
        // with the option list screen.
        val moneyAuthViewModelFactory = MoneyAuthViewModelFactory(unbindUserAuthModule, metricsProvider, paymentParametersProvider, tmxProfilerProvider, paymentProvider, secureSessionProvider, optionListViewModelProvider, userAuthProvider, paymentContractProvider)
        this.moneyAuthViewModelFactory = moneyAuthViewModelFactory

        // The account repository is memoized from the context and the HTTP config; its only
        // consumer here is the contract repository.
        val accountRepositoryProvider = DoubleCheck.provider(AccountRepositoryFactory(unbindUserAuthModule, contextProvider, httpClientProvider))
        this.accountRepositoryProvider = accountRepositoryProvider

        // The contract repository is not memoized. It combines the contract state, the service,
        // the account, the session and the finalizer.
        val contractProvider = ContractRepositoryFactory(contractModule, paymentContractProvider, paymentServiceProvider, accountRepositoryProvider, secureSessionProvider, paymentFinalizerProvider)
        this.contractProvider = contractProvider

        // Registered under "CONTRACT"; it needs the logout use case and the contract repository,
        // so it is created after both.
        val contractViewModelFactory = ContractViewModelFactory(contractModule, contextProvider, contractProvider, paymentParametersProvider, testParametersProvider, logoutProvider, metricsProvider, metricsSenderProvider, modelProvider, paymentContractProvider, secureSessionProvider, metricsReporterProvider, paymentOptionListProvider, configProvider)
        this.contractViewModelFactory = contractViewModelFactory

        // This TmxProfiler takes the context, unlike the TmxProfilingTool above. It is memoized
        // and goes to the coordinator and the tokenize repository.
        val tmxProfilerHolderProvider = DoubleCheck.provider(TmxProfilerFactory(paymentInfoModule, contextProvider))
        this.tmxProfilerHolderProvider = tmxProfilerHolderProvider

        // The coordinator is memoized. The processor and the session below both depend on it, so
        // they share one coordinator.
        val paymentAuthCoordinatorProvider = DoubleCheck.provider(PaymentAuthCoordinatorFactory(paymentAuthModule, extensionsProvider, httpClientProvider, secureSessionProvider, paymentParametersProvider, tmxProfilerHolderProvider, tmxProfilerProvider))
        this.paymentAuthCoordinatorProvider = paymentAuthCoordinatorProvider

        // This is kept only as a local; it is consumed solely by the PaymentAuthUseCase factory.
        val paymentAuthProcessorProvider = DoubleCheck.provider(PaymentAuthProcessorFactory(paymentAuthModule, testParametersProvider, paymentAuthCoordinatorProvider))

        // Despite its name, this provides PaymentAuthUseCase rather than a ViewModel, and it is
        // not memoized.
        val paymentAuthViewModelProvider = PaymentAuthUseCaseFactory(paymentAuthModule, paymentAuthProcessorProvider)
        this.paymentAuthViewModelProvider = paymentAuthViewModelProvider

        // This is kept only as a local; it feeds only the interactor.
        val paymentAuthSessionProvider = DoubleCheck.provider(PaymentAuthSessionFactory(paymentAuthModule, testParametersProvider, paymentAuthCoordinatorProvider))

        // The interactor combines the auth session, the payment storage, the auth repository and
        // the event reporter.
        val paymentAuthFactoryProvider = PaymentAuthInteractorFactory(paymentAuthModule, paymentAuthSessionProvider, paymentProvider, paymentAuthProvider, metricsEventProvider)
        this.paymentAuthFactoryProvider = paymentAuthFactoryProvider

        // Registered under "PAYMENT_AUTH"; it takes the use case, the interactor and the metrics
        // reporter.
        val paymentAuthViewModelFactory = PaymentAuthViewModelFactory(paymentAuthModule, paymentAuthViewModelProvider, paymentAuthFactoryProvider, metricsProvider)
        this.paymentAuthViewModelFactory = paymentAuthViewModelFactory

        // The unbind repository is memoized over the same gateway and contract repository that the
        // unbind-payment-option use case uses.
        val unbindProvider = DoubleCheck.provider(UnbindRepositoryFactory(unbindModule, unbindCardProvider, paymentContractProvider))
        this.unbindProvider = unbindProvider

        // Registered under "UNBIND_CARD".
        val unbindViewModelFactory = UnbindViewModelFactory(unbindModule, metricsProvider, unbindProvider)
        this.unbindViewModelFactory = unbindViewModelFactory

        // The tokenize repository is not memoized. It is the only consumer in this graph of both
        // Tmx bindings together with the navigator.
        val tokenizeProvider = TokenizeRepositoryFactory(contractModule, httpClientProvider, testParametersProvider, extensionsProvider, secureSessionProvider, paymentParametersProvider, tmxProfilerHolderProvider, tmxProfilerProvider, navigatorProvider)
        this.tokenizeProvider = tokenizeProvider

        // The use case is built from tokenizeComponentModule and combines the contract state, the
        // tokenize repository, the service and the auth repository.
        val tokenizeUseCaseProvider = TokenizeUseCaseFactory(tokenizeComponentModule, paymentContractProvider, tokenizeProvider, paymentServiceProvider, paymentAuthProvider)
        this.tokenizeUseCaseProvider = tokenizeUseCaseProvider

        // The collector is memoized over the shared metrics reporter, sender and param provider.
        val metricsCollectorProvider = DoubleCheck.provider(MetricsCollectorFactory(metricsModule, metricsProvider, metricsSenderProvider, metricsReporterProvider))
        this.metricsCollectorProvider = metricsCollectorProvider

        // create rejects a null UiParameters; the tokenize ViewModel factory is its only consumer.
        val uiParametersProvider = InstanceFactory.create(uiParameters)
        this.uiParametersProvider = uiParametersProvider

        // Registered under "TOKENIZE"; it has nine dependencies, including UI parameters and the
        // metrics collector.
        val tokenizeViewModelFactory = TokenizeViewModelFactory(tokenizeComponentModule, tokenizeUseCaseProvider, metricsProvider, metricsCollectorProvider, paymentParametersProvider, uiParametersProvider, secureSessionProvider, metricsSenderProvider, metricsReporterProvider)
        this.tokenizeViewModelFactory = tokenizeViewModelFactory

        // The Router is memoized and built from paymentInfoModule alone.
        val navigationProvider = DoubleCheck.provider(RouterFactory(paymentInfoModule))
        this.navigationProvider = navigationProvider

        // The logger is memoized and wraps the same IReporter as the other metrics bindings.
        val metricsLoggerProvider = DoubleCheck.provider(MetricsLoggerFactory(metricsModule, reporterProvider))
        this.metricsLoggerProvider = metricsLoggerProvider
    }

    /**
     * Every field below is assigned only by setup. They are public vars, so a reassignment is
     * picked up by any factory that createViewModelFactory builds afterwards.
     */
    lateinit var contextProvider: Provider<Context>

    lateinit var errorFormatterProvider: Provider<ErrorFormatter>

    lateinit var reporterProvider: Provider<IReporter>

    lateinit var metricsProvider: Provider<MetricsReporter>

    lateinit var testParametersProvider: Provider<TestParameters>

    /**
     * This field holds a factory rather than a DoubleCheck.
     */
    lateinit var sharedPreferencesProvider: Provider<SharedPreferences>

    lateinit var secureStorageProvider: Provider<SecureStorage>

    lateinit var metricsEventProvider: Provider<EventReporter>

    lateinit var secureKeyProvider: Provider<SecureKeyStore>

    lateinit var secureCipherProvider: Provider<SecureCipher>

    lateinit var secureCodecProvider: Provider<SecureCodec>

    /**
     * This field holds the single shared session instance.
     */
    lateinit var secureSessionProvider: Provider<SecureSession>

    lateinit var paymentProvider: Provider<PaymentStorage>

    lateinit var paymentServiceProvider: Provider<PaymentService>

    lateinit var metricsSenderProvider: Provider<MetricsSender>

    lateinit var paymentParametersProvider: Provider<PaymentParameters>

    /**
     * This holds the raw OkHttpClient factory, which this graph passes only to the ApiClient
     * factory.
     */
    lateinit var okHttpClientProvider: Provider<OkHttpClient>

    lateinit var extensionsProvider: Provider<ApiClient>

    lateinit var configProvider: Provider<ConfigRepository>

    lateinit var httpClientProvider: Provider<HttpClientConfig>

    lateinit var optionListLoaderProvider: Provider<OptionListLoader>

    lateinit var paymentRepositoryProvider: Provider<PaymentRepository>

    lateinit var paymentInfoProvider: Provider<PaymentInfoRepository>

    lateinit var loadPaymentInfoProvider: Provider<PaymentInfoLoader>

    lateinit var paymentContractProvider: Provider<PaymentContractRepository>

    lateinit var googlePayProvider: Provider<GooglePayRepository>

    lateinit var paymentFinalizerProvider: Provider<PaymentFinalizer>

    lateinit var paymentOptionListProvider: Provider<OptionListRepository>

    lateinit var optionListViewModelProvider: Provider<OptionListUseCase>

    /**
     * This is the only provider field whose get() may return null.
     */
    lateinit var merchantIdProvider: Provider<String?>

    lateinit var metricsReporterProvider: Provider<MetricsParamProvider>

    lateinit var paymentAuthProvider: Provider<PaymentAuthRepository>

    lateinit var tmxProfilerProvider: Provider<TmxProfilingTool>

    lateinit var logoutProvider: Provider<LogoutUseCase>

    lateinit var modelProvider: Provider<ModelRepository>

    lateinit var unbindCardProvider: Provider<UnbindCardGateway>

    lateinit var unbindPaymentOptionProvider: Provider<UnbindPaymentOptionUseCase>

    lateinit var navigatorProvider: Provider<OptionListNavigator>

    /**
     * This is one of six ViewModel provider fields, each read by createViewModelFactory under its
     * own key.
     */
    lateinit var paymentOptionListViewModelFactory: Provider<ViewModel>

    lateinit var userAuthProvider: Provider<UserAuthRepository>

    /**
     * Read under the "MoneyAuth" key.
     */
    lateinit var moneyAuthViewModelFactory: Provider<ViewModel>

    lateinit var accountRepositoryProvider: Provider<AccountRepository>

    lateinit var contractProvider: Provider<ContractRepository>

    /**
     * Read under the "CONTRACT" key.
     */
    lateinit var contractViewModelFactory: Provider<ViewModel>

    /**
     * This field holds the context-based TmxProfiler, distinct from tmxProfilerProvider.
     */
    lateinit var tmxProfilerHolderProvider: Provider<TmxProfiler>

    lateinit var paymentAuthCoordinatorProvider: Provider<PaymentAuthCoordinator>

    lateinit var paymentAuthViewModelProvider: Provider<PaymentAuthUseCase>

    lateinit var paymentAuthFactoryProvider: Provider<PaymentAuthInteractor>

    /**
     * Read under the "PAYMENT_AUTH" key.
     */
    lateinit var paymentAuthViewModelFactory: Provider<ViewModel>

    lateinit var unbindProvider: Provider<UnbindRepository>

    /**
     * Read under the "UNBIND_CARD" key.
     */
    lateinit var unbindViewModelFactory: Provider<ViewModel>

    lateinit var tokenizeProvider: Provider<TokenizeRepository>

    lateinit var tokenizeUseCaseProvider: Provider<TokenizeUseCase>

    lateinit var metricsCollectorProvider: Provider<MetricsCollector>

    lateinit var uiParametersProvider: Provider<UiParameters>

    /**
     * Read under the "TOKENIZE" key.
     */
    lateinit var tokenizeViewModelFactory: Provider<ViewModel>

    lateinit var navigationProvider: Provider<Router>

    /**
     * This is the last binding setup assigns; it wraps the same IReporter as the other metrics
     * fields.
     */
    lateinit var metricsLoggerProvider: Provider<MetricsLogger>

}
