/////////// 实体列表类   管理实体列表;
public final class ItemList {
    /**
     * Backing array; only the first size slots are live, and slots beyond size may still hold
     * entities.
     */
    public Entity[] items;
    /**
     * Merge buffer for sortRange, kept the same length as items; it is only allocated when
     * keepTemp is true and stays null otherwise.
     */
    public Entity[] tempItems;
    public int size;
    public boolean keepTemp;
    public int growStep;

    //销毁
    public final void dispose() {
        for (int i = 0; i < this.items.length; i++) {
            this.items[i] = null;
        }
        // After dispose items is null, so any later add, sort or trim throws.
        this.items = null;
        if (this.tempItems != null) {
            for (int i = 0; i < this.tempItems.length; i++) {
                this.tempItems[i] = null;
            }
        }
        this.tempItems = null;
        System.gc();
    }

    //初始化
    public ItemList(boolean keepTemp) {
        this.keepTemp = keepTemp;
        this.size = 0;
        this.growStep = 5;
        // With growStep starting at 5 this gives 10 slots and growStep 6, so the first overflow
        // grows the array to 16.
        grow(10);
    }

    //动态增长： 每次扩容后步长+1，上限32
    private void grow(int newLength) {
        if (this.items == null || newLength > this.items.length) {
            Entity[] entities = new Entity[newLength];
            if (this.keepTemp) {
                this.tempItems = new Entity[newLength];
            }
            if (this.size > 0) {
                // Only the live prefix is copied; tempItems is reallocated empty because sortRange
                // refills it on every merge.
                System.arraycopy(this.items, 0, entities, 0, this.size);
            }
            if (this.growStep < 32) {
                this.growStep++;
            }
            this.items = entities;
        }
    }

    //添加实体到list
    public final void addToTail(Entity entity) {
        //list长度不够 拓展
        if (this.size >= this.items.length) {
            grow(this.items.length + this.growStep);
        }
        this.items[this.size++] = entity;
    }

    //按 drawY 归并排序 (需要 tempItems)
    public final void sortRange(int start, int end) {
        // Bounds are inclusive; keepTemp must be true, or tempItems is null here.
        if (start < end) {
            int i = start;
            int j = end;
            int k = start;
            int p = (start + end) >> 1;
            sortRange(start, p);
            sortRange(p + 1, end);
            while (i <= p) {
                //将传入实体区域 前半部分 转移到 tempItem 临时区域
                this.tempItems[k++] = this.items[i++];
            }
            // Reversing the second half makes the buffer rise and then fall, so the merge below
            // can always take the smaller of its two ends without checking bounds.
            while (j > p) {
                //将后半部分 倒序添加到临时区域
                this.tempItems[k++] = this.items[j--];
            }
            i = start;
            j = end;
            k = start;
            //从临时区域两端向中间合并回 items
            while (i <= j) {
                if (this.tempItems[i].drawY < this.tempItems[j].drawY) {
                    this.items[k++] = this.tempItems[i++];
                } else {
                    // On equal drawY the right-end element is taken, so the order of ties is not
                    // kept.
                    this.items[k++] = this.tempItems[j--];
                }
            }
        }
    }

    //将实体归类： 激活实体移到前部，size 只保留激活实体
    public final void trimToSize() {
        int lastIndex = -1;
        int count = this.size;      //实体数量
        // Two cursors partition in place: the front one finds an inactive entry, the back one an
        // active entry, and they are swapped, without keeping order; for example flags [T,F,T]
        // swap indexes 1 and 2 to give [T,T,F] and size 2.
        while (lastIndex < count) {
            //从前向后跳过激活实体
            do {
                lastIndex++;
            } while (lastIndex < this.size && this.items[lastIndex].active);
            //从后向前跳过未激活实体
            while (--count >= 0 && !this.items[count].active) {
            }
            if (lastIndex < count) {
                Entity temp = this.items[lastIndex];    //前部的未激活实体
                this.items[lastIndex] = this.items[count];  //后部的激活实体放到前面
                this.items[count] = temp;               //未激活实体放到后面
            }
        }
        // count ends at the last active index, or -1 when there is none, so an empty or
        // all-inactive list gets size 0.
        this.size = count + 1;
    }
}
