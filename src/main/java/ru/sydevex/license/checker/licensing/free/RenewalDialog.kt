/*
 * Builds an undecorated renewal dialog that offers ways to extend or obtain a license. Its texts,
 * cards and bottom controls depend on whether the current OpenIdeProduct uses the PRO trial
 * funnel, and on RenewalDialogMode. showRenewalDialog queues construction on the UI thread. The
 * constructor fixes the product and title and records a shown event, and its call to init() makes
 * DialogWrapper build the content through createCenterPanel and createActions. The center panel
 * has a header, a grid of cards that createCard builds from CardData records, and a mode-dependent
 * bottom row; most clicks record a telemetry event before acting.
 */
package ru.sydevex.license.checker.licensing.free

import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.JBColor
import com.intellij.ui.PopupBorder
import com.intellij.ui.WindowRoundedCornersManager
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.net.HttpProxyConfigurable
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Action
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRootPane
import javax.swing.SwingConstants
import javax.swing.UIManager
import javax.swing.border.AbstractBorder
import ru.sydevex.license.checker.CommonIcons
import ru.sydevex.license.checker.LicensingResourceBundle
import ru.sydevex.license.checker.licensing.events.ProTrialTelemetryListener
import ru.sydevex.license.checker.licensing.sm.HDialogWrapper
import ru.sydevex.license.checker.licensing.ui.showActivateLicenseDialog
import ru.sydevex.license.checker.product.OpenIdeProduct
import ru.sydevex.license.checker.util.closeOpenIde

/**
 * Both construction and show() run inside invokeLater, so callers on other threads never touch
 * Swing directly; mode defaults to EXPIRED.
 */
fun showRenewalDialog(
    project: Project,
    source: RenewalDialogSource,
    mode: RenewalDialogMode = RenewalDialogMode.EXPIRED,
) {
    invokeLater { RenewalDialog(project, source, mode).show() }
}

class RenewalDialog(
    project: Project,
    source: RenewalDialogSource,
    private val mode: RenewalDialogMode = RenewalDialogMode.EXPIRED,
) : HDialogWrapper(project) {

    /**
     * Captured once at construction; every funnel and display-name check below reads this value.
     */
    private val product = OpenIdeProduct.current

    /**
     * Must stay below product, because property initializers run in declaration order and the
     * EXPIRED title formats product.displayName. The same text is the window title and the header
     * label.
     */
    private val titleText: String = when (mode) {
        RenewalDialogMode.RENEWAL -> LicensingResourceBundle.message("renewal.dialog.title.renew")
        RenewalDialogMode.EXPIRED -> LicensingResourceBundle.message("renewal.dialog.title.expired", product.displayName)
    }

    /**
     * Title, resizability and width are set before init(), which triggers createCenterPanel. That
     * method reads product and titleText, which are already initialized above. The shown event is
     * recorded here at construction, before show() is called.
     */
    init {
        title = titleText
        isResizable = false
        setWidth(900)
        init()

        // Removes the native frame and adds a popup border and rounded corners, so the header row
        // is the visible title.
        setUndecorated(true)
        rootPane.windowDecorationStyle = JRootPane.NONE
        rootPane.border = PopupBorder.Factory.create(true, true)
        WindowRoundedCornersManager.configure(this)

        // Track dialog shown
        ProTrialTelemetryListener.syncPublisher().trackRenewalDialogShown(source.telemetryKey)
    }

    /**
     * Kotlin UI DSL layout: a header row with the product icon beside a nested panel of title and
     * description, then the card grid, then the mode-dependent bottom row.
     */
    override fun createCenterPanel(): DialogPanel {
        return panel {
            row {
                panel {
                    row {
                        icon(CommonIcons.productIcon)
                    }
                }
                panel {
                    row {
                        text(titleText).applyToComponent {
                            font = JBFont.h3()
                        }
                    }
                    row {
                        // Example: a product without the funnel gets the own description in both
                        // modes; with the funnel, RENEWAL gets the renew text and EXPIRED the
                        // default one.
                        val descKey = when {
                            !product.usesProTrialFunnel -> "renewal.dialog.description.own"
                            mode == RenewalDialogMode.RENEWAL -> "renewal.dialog.description.renew"
                            else -> "renewal.dialog.description"
                        }
                        text(LicensingResourceBundle.message(descKey, product.displayName))
                    }
                }
            }

            // Cards section — products with the PRO trial funnel also get the program cards
            rowsRange {
                row {
                    // Embeds the Swing grid from createCardsPanel and stretches it to the full row
                    // width.
                    cell(createCardsPanel())
                        .align(AlignX.FILL)
                }
            }

            // Bottom buttons
            rowsRange {
                row {
                    when (mode) {
                        RenewalDialogMode.RENEWAL -> {
                            // Calls close(CANCEL_EXIT_CODE) directly, because doCancelAction is
                            // overridden to do nothing.
                            button(LicensingResourceBundle.message("renewal.dialog.button.not.now")) {
                                ProTrialTelemetryListener.syncPublisher().trackRenewalDismissed()
                                close(DialogWrapper.CANCEL_EXIT_CODE)
                            }.align(AlignX.RIGHT)
                        }
                        RenewalDialogMode.EXPIRED -> {
                            // The HTML underline makes the label look like a link. It is visible
                            // only for funnel products, and resizableColumn gives it the spare
                            // width so the icon and button sit at the right.
                            label("<html><u>${LicensingResourceBundle.message("renewal.dialog.download.label")}</u></html>")
                                .applyToComponent {
                                    foreground = JBUI.CurrentTheme.Label.foreground()
                                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                                    addMouseListener(object : MouseAdapter() {
                                        override fun mouseClicked(e: MouseEvent) {
                                            ProTrialTelemetryListener.syncPublisher().trackRenewalDownloadRegular()
                                            BrowserUtil.browse("https://vendor.example")
                                        }
                                    })
                                }
                                .resizableColumn()
                                .visible(product.usesProTrialFunnel)

                            // Opens the IDE HTTP proxy settings; unlike the other controls, it
                            // records no telemetry event.
                            icon(AllIcons.General.Settings)
                                .applyToComponent {
                                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                                    toolTipText = LicensingResourceBundle.message("licensing.dialog.activateLicensing.button.proxy")
                                    addMouseListener(object : MouseAdapter() {
                                        override fun mouseClicked(e: MouseEvent) {
                                            ShowSettingsUtil.getInstance().editConfigurable(project, HttpProxyConfigurable())
                                        }
                                    })
                                }

                            // Records a dismissal and hands off to closeOpenIde; the EXPIRED
                            // bottom row has no control that only closes the dialog.
                            button(LicensingResourceBundle.message("licensing.dialog.activateLicensing.button.closeIde")) {
                                ProTrialTelemetryListener.syncPublisher().trackRenewalDismissed()
                                closeOpenIde()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Left empty, so the cancel path that DialogWrapper takes for Escape does nothing. Within this
     * class, the dialog closes through the Not now button, the key card's callback or
     * closeOpenIde.
     */
    override fun doCancelAction() {}

    /**
     * Example: with the funnel, the list holds 5 program cards followed by 2 subscription cards, 7
     * in all; without it, only the 2 subscription cards.
     */
    private fun buildCardDataList(): List<CardData> {
        return if (product.usesProTrialFunnel) {
            proProgramCards() + subscriptionCards()
        } else {
            subscriptionCards()
        }
    }

    /**
     * Each card has a coloured badge and its own telemetry event, which is recorded before the
     * browser opens its page.
     */
    private fun proProgramCards(): List<CardData> = listOf(
        CardData(
            icon = "📺",
            badge = LicensingResourceBundle.message("renewal.card.telegram.sub.badge"),
            badgeColor = JBColor(Color(0x4CAF50), Color(0x4CAF50)),
            title = LicensingResourceBundle.message("renewal.card.telegram.sub.title"),
            description = LicensingResourceBundle.message("renewal.card.telegram.sub.description"),
            actionText = LicensingResourceBundle.message("renewal.card.telegram.sub.action"),
            action = {
                ProTrialTelemetryListener.syncPublisher().trackRenewalTelegramSub()
                BrowserUtil.browse("https://t.me/example_bot?start=subscribe")
            },
        ),
        CardData(
            icon = "📲",
            badge = LicensingResourceBundle.message("renewal.card.telegram.repost.badge"),
            badgeColor = JBColor(Color(0x4CAF50), Color(0x4CAF50)),
            title = LicensingResourceBundle.message("renewal.card.telegram.repost.title"),
            description = LicensingResourceBundle.message("renewal.card.telegram.repost.description"),
            actionText = LicensingResourceBundle.message("renewal.card.telegram.repost.action"),
            action = {
                ProTrialTelemetryListener.syncPublisher().trackRenewalTelegramRepost()
                BrowserUtil.browse("https://t.me/example_bot?start=stories")
            },
        ),
        CardData(
            icon = "🏆",
            badge = LicensingResourceBundle.message("renewal.card.ambassador.badge"),
            badgeColor = JBColor(Color(0xFF9800), Color(0xFF9800)),
            title = LicensingResourceBundle.message("renewal.card.ambassador.title"),
            description = LicensingResourceBundle.message("renewal.card.ambassador.description"),
            actionText = LicensingResourceBundle.message("renewal.card.ambassador.action"),
            action = {
                ProTrialTelemetryListener.syncPublisher().trackRenewalAmbassador()
                BrowserUtil.browse("https://vendor.example/champions")
            },
        ),
        CardData(
            icon = "🏢",
            badge = LicensingResourceBundle.message("renewal.card.corp.badge"),
            badgeColor = JBColor(Color(0x2196F3), Color(0x2196F3)),
            title = LicensingResourceBundle.message("renewal.card.corp.title"),
            description = LicensingResourceBundle.message("renewal.card.corp.description"),
            actionText = LicensingResourceBundle.message("renewal.card.corp.action"),
            action = {
                ProTrialTelemetryListener.syncPublisher().trackRenewalCorpTrial()
                BrowserUtil.browse("https://vendor.example/pro-devs")
            },
        ),
        CardData(
            icon = "🎓",
            badge = LicensingResourceBundle.message("renewal.card.education.badge"),
            badgeColor = JBColor(Color(0x9C27B0), Color(0x9C27B0)),
            title = LicensingResourceBundle.message("renewal.card.education.title"),
            description = LicensingResourceBundle.message("renewal.card.education.description"),
            actionText = LicensingResourceBundle.message("renewal.card.education.action"),
            action = {
                ProTrialTelemetryListener.syncPublisher().trackRenewalEducation()
                BrowserUtil.browse("https://vendor.example/education")
            },
        ),
    )

    /**
     * Both cards have a blank badge and an empty description, so createCard adds no badge label
     * and leaves the description line empty. The first card opens a fixed page when the funnel is
     * on, and product.storeUrl otherwise.
     */
    private fun subscriptionCards(): List<CardData> = listOf(
        CardData(
            icon = "💳",
            badge = "",
            badgeColor = JBColor(Color(0x607D8B), Color(0x607D8B)),
            title = LicensingResourceBundle.message("renewal.card.opensource.title"),
            description = "",
            actionText = LicensingResourceBundle.message("renewal.card.opensource.action"),
            action = {
                ProTrialTelemetryListener.syncPublisher().trackRenewalBuy()
                BrowserUtil.browse(
                    if (product.usesProTrialFunnel) "https://vendor.example/prices" else product.storeUrl
                )
            },
        ),
        CardData(
            icon = "🔑",
            badge = "",
            badgeColor = JBColor(Color(0x757575), Color(0x757575)),
            title = LicensingResourceBundle.message("renewal.card.buy.title"),
            description = "",
            actionText = LicensingResourceBundle.message("renewal.card.buy.action"),
            action = {
                ProTrialTelemetryListener.syncPublisher().trackRenewalKeyEntered()
                showActivateLicenseDialog(project, true) {
                    // The qualified this targets the renewal dialog, so when the activation dialog
                    // invokes this callback, the renewal dialog closes through doOKAction with the
                    // OK exit code.
                    this@RenewalDialog.doOKAction()
                }
            },
        ),
    )

    /**
     * Lays the cards out in a GridBagLayout, 4 per row, with 8 px outer padding on a transparent
     * background.
     */
    private fun createCardsPanel(): JPanel {
        val mainPanel = JPanel(GridBagLayout()).apply {
            border = JBUI.Borders.empty(8)
            isOpaque = false
        }

        // One constraints object is reused for all cards. Fill BOTH with equal weights makes every
        // cell share spare space equally, and 4 px insets on each side leave about 8 px between
        // neighbours.
        val gbc = GridBagConstraints().apply {
            fill = GridBagConstraints.BOTH
            weightx = 1.0
            weighty = 1.0
            insets = JBUI.insets(4)
        }

        val cards = buildCardDataList().map { createCard(it) }

        // Add cards: 4 per row
        val chunked = cards.chunked(4)
        // Example: 7 cards chunk into rows of 4 and 3, giving cells (0..3, 0) and (0..2, 1); 2
        // cards give one row at (0, 0) and (1, 0).
        chunked.forEachIndexed { rowIndex, rowCards ->
            rowCards.forEachIndexed { colIndex, card ->
                gbc.gridx = colIndex
                gbc.gridy = rowIndex
                // GridBagLayout stores a clone of gbc, so changing gridx and gridy for the next
                // card leaves earlier cards in place.
                mainPanel.add(card, gbc)
            }
        }

        return mainPanel
    }

    /**
     * One card is a BorderLayout panel: the icon and optional badge on top, the title and
     * description in the middle, and clickable action text at the bottom.
     */
    private fun createCard(data: CardData): JPanel {
        val card = JPanel(java.awt.BorderLayout()).apply {
            border = CardBorder()
            // Uses the default background that a fresh JPanel gets from the current look and feel.
            background = JPanel().background
            // Sets a 200 by 160 preferred size; GridBagLayout ignores maximumSize, so fill can
            // still stretch the card.
            preferredSize = Dimension(200, 160)
            maximumSize = Dimension(200, 160)
        }

        // Top: icon + optional badge
        val topPanel = JPanel(java.awt.BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.empty(8, 8, 0, 8)
        }

        // Created for every card, but added only when the badge text is not blank.
        val badgeLabel = JLabel(data.badge).apply {
            font = JBFont.small().deriveFont(Font.BOLD)
            foreground = JBColor.WHITE
            background = data.badgeColor
            isOpaque = true
            horizontalTextPosition = SwingConstants.CENTER
            verticalTextPosition = SwingConstants.CENTER
            border = JBUI.Borders.empty(2, 6)
        }

        val iconLabel = JLabel(data.icon).apply {
            font = font.deriveFont(20f)
        }

        topPanel.add(iconLabel, java.awt.BorderLayout.WEST)
        if (data.badge.isNotBlank()) {
            topPanel.add(badgeLabel, java.awt.BorderLayout.EAST)
        }

        // Center: title + description
        val contentPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            border = JBUI.Borders.empty(8)
        }

        // A 150 px HTML body width makes long titles wrap inside the 200 px card instead of
        // widening it.
        val titleLabel = JLabel("<html><body style='width: 150px'>${data.title}</body></html>").apply {
            font = JBFont.h4()
            foreground = JBUI.CurrentTheme.Label.foreground()
        }

        val descLabel = JLabel("<html><body style='width: 150px'>${data.description}</body></html>").apply {
            font = JBFont.small()
            foreground = JBUI.CurrentTheme.Label.foreground().darker()
        }

        contentPanel.add(titleLabel)
        contentPanel.add(
            JPanel().apply {
                isOpaque = false
                // An invisible spacer that leaves a 4 px gap between title and description in the
                // vertical BoxLayout.
                preferredSize = Dimension(0, 4)
            },
        )
        contentPanel.add(descLabel)

        // Bottom: action link
        val linkPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 4)).apply {
            isOpaque = false
            border = JBUI.Borders.empty(0, 8, 8, 8)
        }

        val actionLabel = JLabel("${data.actionText} →").apply {
            font = JBFont.small()
            // Takes the link colour from the look and feel key link.foreground.
            foreground = UIManager.getColor("link.foreground")
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            // The whole label is the click target; data.action carries the card's telemetry and
            // navigation.
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    data.action()
                }
            })
        }

        linkPanel.add(actionLabel)

        card.add(topPanel, BorderLayout.NORTH)
        card.add(contentPanel, BorderLayout.CENTER)
        card.add(linkPanel, BorderLayout.SOUTH)

        return card
    }

    /**
     * No standard OK or Cancel buttons; all controls live in the center panel.
     */
    override fun createActions(): Array<Action> = emptyArray()

    /**
     * The content of one card; badge may be blank, and action runs on click.
     */
    private data class CardData(
        val icon: String,
        val badge: String,
        val badgeColor: Color,
        val title: String,
        val description: String,
        val actionText: String,
        val action: () -> Unit,
    )

    /**
     * Draws a 1 px rounded outline in a theme-dependent colour: JBColor's first argument is used
     * for light themes and its second for dark.
     */
    private class CardBorder : AbstractBorder() {
        override fun paintBorder(c: Component?, g: Graphics?, x: Int, y: Int, width: Int, height: Int) {
            g?.color = JBColor(Color(0x3C3C3C), Color(0x555555))
            // Width and height are reduced by 1 so the stroke stays inside the component bounds.
            g?.drawRoundRect(x, y, width - 1, height - 1, 8, 8)
        }

        // Reserves 1 px on every side for the painted outline.
        override fun getBorderInsets(c: Component?): Insets =
            JBUI.insets(1)
    }
}
