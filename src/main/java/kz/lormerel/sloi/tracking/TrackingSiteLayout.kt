package kz.lormerel.sloi.tracking

/**
 * Sizing example: with a visual viewport 360 wide and 600 high, the backdrop becomes a fixed 360
 * by 600 box at the viewport's offsets with 12px padding. The panel's max-height is 600 - 24 =
 * 576px, so it fits inside that padding, and the Math.max floor keeps it at least 1px on very
 * short viewports. Without visualViewport, innerWidth and innerHeight are used with zero offsets,
 * and any non-positive size skips the update.
 */
object TrackingSiteLayout {
    /**
     * Fits the /user parcel overlay into the visual viewport. This
     * deliberately targets only the observed /user overlay ancestry. If the site
     * changes that DOM, the selectors stop matching and the site keeps control.
     */
    val script = """
        (() => {
          if (location.origin !== 'https://tracking-site.kz' || location.pathname !== '/user') return false;
          if (window.__sloiParcelViewportV1) return true;
          window.__sloiParcelViewportV1 = true;

          const set = (node, values) => {
            for (const [key, value] of Object.entries(values)) {
              if (node.style.getPropertyValue(key) !== value) {
                node.style.setProperty(key, value, 'important');
              }
            }
          };

          const update = () => {
            if (location.origin !== 'https://tracking-site.kz' || location.pathname !== '/user') return;
            const root = document.getElementById('app');
            const barcode = root && root.querySelector('input[name="barcode"][type="text"]');
            const title = root && root.querySelector('input[name="title"][type="text"]');
            if (!barcode || !title || barcode.parentElement !== title.parentElement) return;

            const panel = barcode.parentElement;
            const backdrop = panel.parentElement;
            // This exact ancestry was inspected on-device; changed site layouts are left alone.
            if (!panel.classList.contains('card') ||
                !panel.classList.contains('relative') ||
                !backdrop ||
                backdrop.parentElement !== root ||
                !['absolute','top-0','bottom-0','flex'].every(c => backdrop.classList.contains(c))) return;

            const viewport = window.visualViewport;
            const height = viewport ? viewport.height : window.innerHeight;
            const width = viewport ? viewport.width : window.innerWidth;
            if (!(height > 0) || !(width > 0)) return;

            set(backdrop, {
              'position':'fixed', 'top':(viewport ? viewport.offsetTop : 0) + 'px',
              'left':(viewport ? viewport.offsetLeft : 0) + 'px', 'right':'auto', 'bottom':'auto',
              'height':height + 'px', 'width':width + 'px', 'box-sizing':'border-box',
              'padding':'12px', 'overflow-y':'auto', 'overscroll-behavior':'contain',
              'align-items':'flex-start', 'justify-content':'center', 'z-index':'2147483000'
            });
            set(panel, {
              'margin':'auto', 'width':'min(100%, 32rem)', 'max-width':'100%', 'min-height':'0',
              'max-height':Math.max(1, height - 24) + 'px', 'overflow-y':'auto', 'box-sizing':'border-box',
              'overscroll-behavior':'contain'
            });
            panel.setAttribute('role', 'dialog');
            panel.setAttribute('aria-modal', 'true');
            panel.setAttribute('aria-label', 'Добавить посылку');
          };

          let pending = false;
          const schedule = () => {
            if (pending) return;
            pending = true;
            requestAnimationFrame(() => { pending = false; update(); });
          };
          new MutationObserver(schedule).observe(document.documentElement,
            {subtree:true,childList:true,attributes:true,attributeFilter:['class']});
          window.addEventListener('resize', schedule);
          if (window.visualViewport) {
            window.visualViewport.addEventListener('resize', schedule);
            window.visualViewport.addEventListener('scroll', schedule);
          }
          update();
          return true;
        })()
    """.trimIndent()
}
